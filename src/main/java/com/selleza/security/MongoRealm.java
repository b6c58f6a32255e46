/*
 * Shiro realm that authenticates username/password and JWT tokens against users from UserService
 * and supplies their roles and permissions. Authentication looks the user up by login and returns
 * the stored password hash, leaving the decision to BcryptCredentialsMatcher. Authorization
 * reloads the user by the primary principal and turns each permission string into a
 * WildcardPermission. When no user matches, both paths spend one bcrypt hash at the configured
 * cost before throwing UnknownAccountException.
 */
package com.selleza.security;

import com.selleza.services.UserService;
import com.selleza.storage.entities.Role;
import com.selleza.storage.entities.User;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.mindrot.jbcrypt.BCrypt;

public class MongoRealm extends AuthorizingRealm {
    public final static String REALM_NAME = "MongoRealm";

    private final UserService userService;
    /**
     * Used only to size the dummy hash computed for missing users.
     */
    private final int bcryptCost;
    private final CredentialsMatcher matcher;

    @Inject
    public MongoRealm(UserService userService, @Named("bcryptCost") int bcryptCost) {
        this.userService = userService;
        this.bcryptCost = bcryptCost;
        // Returned by getCredentialsMatcher, so this realm's credential checks go through it.
        this.matcher = new BcryptCredentialsMatcher(userService);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
        // supports() admits only these two types, and a JwtOneTimePasswordToken takes the JwtToken
        // branch as a subclass.
        String username = null;
        if (authenticationToken instanceof UsernamePasswordToken) {
            username = ((UsernamePasswordToken) authenticationToken).getUsername();
        } else if (authenticationToken instanceof JwtToken) {
            JwtToken jwtToken = (JwtToken) authenticationToken;
            username = jwtToken.getUsername();
        }
        User user = userService.getByLogin(username);
        ensureUserExists(user);
        // The realm name 'MongoRealm' lacks 'LdapRealm', so AuthenticationFilter does not treat
        // these logins as LDAP.
        return new SimpleAccount(user.getLogin(),
                user.getPasswordHash(),
                REALM_NAME);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        User user = userService.getByLogin(principals.getPrimaryPrincipal().toString());
        ensureUserExists(user);

        Set<Permission> permissionSet = userService.getPermissions(user)
                .stream()
                .map(WildcardPermission::new)
                .collect(Collectors.toSet());

        // Role names and wildcard permissions are rebuilt from the stored user on each call.
        return new SimpleAccount(user.getLogin(),
                user.getPasswordHash(),
                REALM_NAME,
                user.getRoles().stream()
                        .map(Role::getName)
                        .collect(Collectors.toSet()),
                permissionSet);
    }

    private void ensureUserExists(User user) {
        if (user == null) {
            // prevent basic timing attacks
            performFakePasswordCheckToMakeResponseTimeEqualWithMissingUser();
            throw new UnknownAccountException();
        }
    }

    private void performFakePasswordCheckToMakeResponseTimeEqualWithMissingUser() {
        // The result is discarded. The cost is a log2 round count, so a cost of 10 means 1024
        // rounds of work.
        BCrypt.checkpw("foo", BCrypt.gensalt(bcryptCost));
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        return token instanceof UsernamePasswordToken || token instanceof JwtToken;
    }

    @Override
    public CredentialsMatcher getCredentialsMatcher() {
        return matcher;
    }
}
