/*
 * Carries a JWT for the second login step, plus the one-time password that AuthenticationFilter
 * reads from the request body before login.
 */
package com.selleza.security;

public class JwtOneTimePasswordToken extends JwtToken {
    private String oneTimePassword;

    public JwtOneTimePasswordToken(String username, String token) {
        super(username, token);
    }

    public String getOneTimePassword() {
        return oneTimePassword;
    }

    public void setOneTimePassword(String oneTimePassword) {
        this.oneTimePassword = oneTimePassword;
    }
}
