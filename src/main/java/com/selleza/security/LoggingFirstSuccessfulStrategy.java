/*
 * Keeps Shiro's first-successful multi-realm strategy but logs a warning when a realm attempt ends
 * in an unexpected authentication failure. The result always comes from the superclass, so which
 * realm's info wins is unchanged.
 */
package com.selleza.security;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.pam.FirstSuccessfulStrategy;
import org.apache.shiro.realm.Realm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingFirstSuccessfulStrategy extends FirstSuccessfulStrategy {
    private static final Logger logger = LoggerFactory.getLogger(LoggingFirstSuccessfulStrategy.class);

    @Override
    public AuthenticationInfo afterAttempt(Realm realm, AuthenticationToken token, AuthenticationInfo singleRealmInfo, AuthenticationInfo aggregateInfo, Throwable t) throws AuthenticationException {
        // Only unexpected authentication failures are logged. Wrong passwords, unknown accounts
        // and causes mentioning "error code 49" are skipped.
        if (t instanceof AuthenticationException &&
                !(t instanceof IncorrectCredentialsException) &&
                !(t instanceof UnknownAccountException) &&
                !(t.getCause() != null && t.getCause().getMessage() != null && t.getCause().getMessage().contains("error code 49"))) {
            // Logged once per qualifying realm attempt; t is null after a success, so successes
            // never reach here.
            logger.warn("Couldn't authenticate user with LDAP. It may be a configuration issue, please consult SelleZa Manager documentation.", t);
        }
        // Delegating with the same arguments keeps the superclass's aggregation of realm results.
        return super.afterAttempt(realm, token, singleRealmInfo, aggregateInfo, t);
    }
}
