/*
 * Configures Shiro security for Guice. It always registers MongoRealm as a realm, and adds an LDAP
 * realm only when the LDAP host, port, user search base DN and search attribute are all set. A
 * singleton provider method builds that LDAP realm from the same MainConfiguration. It assembles
 * the connection URL, the system credentials and the user DN template. The security manager comes
 * from SecurityManagerProvider and is created eagerly.
 */
package com.selleza.di;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.security.MongoRealm;
import com.google.inject.Provides;
import com.google.inject.binder.AnnotatedBindingBuilder;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.ldap.DefaultLdapRealm;
import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShiroModule extends org.apache.shiro.guice.ShiroModule {

    private static final Logger logger = LoggerFactory.getLogger(ShiroModule.class);
    private final MainConfiguration mainConfiguration;

    @Inject
    public ShiroModule(MainConfiguration mainConfiguration) {
        this.mainConfiguration = mainConfiguration;
    }

    @Override
    protected void configureShiro() {
        bindRealm().to(MongoRealm.class);

        // This four-value check must match the one in createLdapRealm, so that Guice asks the
        // provider for a realm only when the provider can build one.
        if (mainConfiguration.getLdapHost() != null && mainConfiguration.getLdapPort() != null
                && mainConfiguration.getLdapUserSearchBaseDn() != null
                && mainConfiguration.getLdapUserSearchAttribute() != null) {
            bindRealm().to(DefaultLdapRealm.class);
        }
    }

    @Provides
    @Singleton
    DefaultLdapRealm createLdapRealm() {
        if (mainConfiguration.getLdapHost() != null && mainConfiguration.getLdapPort() != null
                && mainConfiguration.getLdapUserSearchBaseDn() != null
                && mainConfiguration.getLdapUserSearchAttribute() != null) {
            DefaultLdapRealm realm = new DefaultLdapRealm();
            JndiLdapContextFactory factory = new JndiLdapContextFactory();

            factory.setUrl(String.format("LDAP%s://%s:%s", mainConfiguration.isLdapUseSSL() ? "S" : "",
                    mainConfiguration.getLdapHost(), mainConfiguration.getLdapPort()));
            factory.setSystemUsername(mainConfiguration.getLdapSystemUser());
            factory.setSystemPassword(mainConfiguration.getLdapSystemPassword());
            realm.setContextFactory(factory);

            // Shiro puts the login name in place of {0}. With attribute uid and base DN
            // ou=people,dc=ex, user jdoe binds as uid=jdoe,ou=people,dc=ex.
            realm.setUserDnTemplate(
                    String.format("%s={0},%s", mainConfiguration.getLdapUserSearchAttribute(), mainConfiguration.getLdapUserSearchBaseDn()));

            // Limits the realm to username/password tokens.
            realm.setAuthenticationTokenClass(UsernamePasswordToken.class);

            logger.info("LDAP configured at {}. SSL is {}. DFM looks for LDAP users in: {}.", factory.getUrl(),
                    mainConfiguration.isLdapUseSSL() ? "ENABLED" : "DISABLED",
                    realm.getUserDnTemplate());
            return realm;
        } else {
            // Reached only when the LDAP settings are incomplete, and in that case configureShiro
            // never binds this realm.
            return null;
        }
    }

    @Override
    protected void bindSecurityManager(AnnotatedBindingBuilder<? super org.apache.shiro.mgt.SecurityManager> bind) {
        // As an eager singleton, the security manager is built when the injector starts rather
        // than on first use.
        bind.toProvider(SecurityManagerProvider.class).asEagerSingleton();
    }
}
