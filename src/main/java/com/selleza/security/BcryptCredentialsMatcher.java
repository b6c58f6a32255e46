/*
 * Decides whether a Shiro token's credentials match by choosing the check from the token type.
 * Username/password tokens are checked with bcrypt against the stored hash, and OTP tokens with a
 * time-based code against the user's two-factor secret. Plain JWT tokens are accepted, and
 * anything else is rejected.
 */
package com.selleza.security;

import com.selleza.services.UserService;
import com.selleza.storage.entities.User;

import dev.samstevens.totp.code.CodeVerifier;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.time.SystemTimeProvider;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.mindrot.jbcrypt.BCrypt;

public class BcryptCredentialsMatcher implements CredentialsMatcher {

    private final UserService userService;

    public BcryptCredentialsMatcher(UserService userService) {
        this.userService = userService;
    }

    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
        if (token instanceof UsernamePasswordToken) {
            UsernamePasswordToken upToken = (UsernamePasswordToken) token;
            // info's credentials are the password hash that MongoRealm puts into its
            // SimpleAccount.
            return BCrypt.checkpw(new String(upToken.getPassword()), (String) info.getCredentials());
        } else if (token instanceof JwtOneTimePasswordToken) {
            User user = userService.getByLogin(info.getPrincipals().getPrimaryPrincipal().toString());
            if (user == null) return false;
            // The code is checked against the current system time.
            CodeVerifier verifier = new DefaultCodeVerifier(new DefaultCodeGenerator(), new SystemTimeProvider());
            String secret = user.getTwoFactorAuthSecret();
            String code = ((JwtOneTimePasswordToken) token).getOneTimePassword();
            return verifier.isValidCode(secret, code);
        } else if (token instanceof JwtToken) {
            // jwt token is already signed correctly, pass always
            return true;
        } else {
            return false;
        }
    }
}
