package com.selleza.di;

import com.selleza.security.LoggingFirstSuccessfulStrategy;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.realm.Realm;

/**
 * Provides a customized SecurityManager (based on DefaultSecurityManager)
 * with LoggingFirstSuccessfulStrategy.
 * It also disables session storage.
 */
@Singleton
class SecurityManagerProvider implements Provider<org.apache.shiro.mgt.SecurityManager> {

    /**
     * Set once in the constructor. Because the provider is a singleton, every get() returns the
     * same SecurityManager.
     */
    private DefaultSecurityManager sm = null;

    @Override
    public org.apache.shiro.mgt.SecurityManager get() {
        return sm;
    }

    /**
     * The realm collection is used twice: by the security manager and by the replacement
     * authenticator. Both must see the same realms.
     */
    @Inject
    SecurityManagerProvider(final Collection<Realm> realms) {
        sm = new DefaultSecurityManager(realms);
        // now, we have to replace only the AuthenticationStrategy
        final ModularRealmAuthenticator authenticator = new ModularRealmAuthenticator();
        // The authenticator is built fresh, so the only custom strategy is
        // LoggingFirstSuccessfulStrategy. Its realms must be set explicitly, because setting them
        // on sm beforehand did not reach this new instance.
        authenticator.setAuthenticationStrategy(new LoggingFirstSuccessfulStrategy());
        authenticator.setRealms(realms);
        sm.setAuthenticator(authenticator);
        // and then make sure sessions are not stored
        DefaultSessionStorageEvaluator sse =
                (DefaultSessionStorageEvaluator) ((DefaultSubjectDAO) sm.getSubjectDAO()).getSessionStorageEvaluator();
        // With storage disabled, subject state is not kept in sessions between requests. Every
        // request has to authenticate again.
        sse.setSessionStorageEnabled(false);
    }
    
}
