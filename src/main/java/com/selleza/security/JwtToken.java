package com.selleza.security;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * A login with a JWT that has already been verified: the principal is the user name in the
 * token's subject, the credentials are the token itself.
 */
public class JwtToken implements AuthenticationToken {

    private final String username;
    private final String token;

    public JwtToken(String username, String token) {
        this.username = username;
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public Object getPrincipal() {
        return username;
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    @Override
    public String toString() {
        // the token is left out on purpose
        return getClass().getSimpleName() + "(" + username + ")";
    }
}
