package com.selleza.app.features;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.di.CrnkModule;
import com.selleza.di.SelleZaModule;
import com.selleza.di.PingModule;
import com.selleza.di.ShiroModule;
import com.github.joschi.jadconfig.guice.NamedConfigParametersModule;
import com.google.common.collect.ObjectArrays;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;

import java.util.Collections;

import javax.inject.Inject;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.apache.shiro.SecurityUtils;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.guice.bridge.api.GuiceBridge;
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge;
import org.jvnet.hk2.guice.bridge.api.HK2IntoGuiceBridge;

/**
 * Bridges Guice and HK2 together and installs the Shiro security manager.
 */
public class GuiceBridgeFeature implements Feature {

    /**
     * Field-injected by HK2, so it is only set once this feature is managed by HK2, and it must be
     * set before configure runs.
     */
    @Inject
    private ServiceLocator locator;

    private final MainConfiguration mainConfiguration;

    /**
     * Creates {@link Injector} with support of both guice and hk2.
     *
     * Guice modules should be able to inject hk2 beans and vise-versa.
     *
     *
     * @param serviceLocator service locator created by hk2
     * @param applicationModules configuration application modules to load
     * with {@link Guice#createInjector(Module...)}
     * @return {@link Injector} created with hk2 awareness
     */
    public static Injector bridgeGuiceHk2Together(final ServiceLocator serviceLocator,
                                                  final Module... applicationModules) {
        // The bridge must be initialized on this locator before HK2IntoGuiceBridge and
        // GuiceIntoHK2Bridge are used.
        GuiceBridge.getGuiceBridge().initializeGuiceBridge(serviceLocator);

        // The HK2 bridge module comes first, ahead of the application modules, so Guice bindings
        // can resolve HK2 services.
        final Module[] modules = ObjectArrays.concat(
                new HK2IntoGuiceBridge(serviceLocator),
                applicationModules);

        // PRODUCTION stage creates singletons eagerly, so binding errors surface at startup.
        final Injector injector = Guice.createInjector(Stage.PRODUCTION, modules);
        final GuiceIntoHK2Bridge g2h = serviceLocator.getService(GuiceIntoHK2Bridge.class);
        // Makes Guice bindings visible to HK2 in the reverse direction.
        g2h.bridgeGuiceInjector(injector);

        return injector;
    }

    public GuiceBridgeFeature(final MainConfiguration mainConfiguration) {
        this.mainConfiguration = mainConfiguration;
    }

    @Override
    public boolean configure(final FeatureContext context) {
        // The configuration object feeds named parameters and the modules that take it as an
        // argument.
        final Injector injector = bridgeGuiceHk2Together(locator,
                new NamedConfigParametersModule(Collections.<Object>singleton(mainConfiguration)),
                new ShiroModule(mainConfiguration),
                new PingModule(),
                new SelleZaModule(mainConfiguration),
                new CrnkModule(mainConfiguration));
        final org.apache.shiro.mgt.SecurityManager securityManager = injector.getInstance(org.apache.shiro.mgt.SecurityManager.class);
        // Shiro's static SecurityUtils needs the manager set globally, otherwise subject lookups
        // outside the injector fail.
        SecurityUtils.setSecurityManager(securityManager);
        return true;
    }
    
}
