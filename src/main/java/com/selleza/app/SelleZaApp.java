/*
 * Assembles the Jersey application: resource classes are scanned from the REST package, and
 * filters, exception mappers, the shared ObjectMapper, parameter converters and features are
 * registered in the constructor. The inline HK2 binder supplies the validation service, the JWT
 * key as a String named jwtKey, and the ObjectMapper factory as a singleton. The configuration is
 * read here only for the JWT key and is otherwise passed on to GuiceBridgeFeature.
 */
package com.selleza.app;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.app.features.CrnkCustomFeature;
import com.selleza.app.features.GuiceBridgeFeature;
import com.selleza.rest.SelleZaExceptionMapper;
import com.selleza.security.AuthenticationFilter;
import com.selleza.services.ValidationService;
import com.selleza.services.ValidationServiceImpl;
import com.selleza.services.valdation.ValidationExceptionMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Singleton;

import org.apache.shiro.web.jaxrs.ShiroFeature;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Jersey ResourceConfig for application. Registers the REST package, filters, mappers and features.
 */
public class SelleZaApp extends ResourceConfig {

    /**
     * Creates the resource config, requires {@link MainConfiguration} object.
     * @param mainConfiguration {@link MainConfiguration} that configures SelleZaApp.
     */
    public SelleZaApp(MainConfiguration mainConfiguration) {
        packages("com.selleza.rest");
        register(AuthenticationFilter.class);
        register(LifecycleListener.class);
        register(ShiroFeature.class);
        // The explicit priority 1 gives this mapper precedence for InvalidFormatException over
        // more general mappers, such as SelleZaExceptionMapper.
        register(MappingExceptionMapper.class, 1);
        register(JacksonFeature.class);
        // Registered as a class for JAX-RS lookups and also bound as an HK2 factory below; both
        // paths return the same static mapper.
        register(JacksonObjectMapperProvider.class);
        register(ValidationConfigurationContextResolver.class);
        register(ValidationExceptionMapper.class);
        register(new SelleZaExceptionMapper());
        register(CORSFilter.class);
        register(AuthModesFilter.class);
        register(ParamConverterProvider.class);
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                this.bind(ValidationServiceImpl.class).to(ValidationService.class);
                // Any injection point asking for a String named jwtKey receives this value, read
                // once when the application is built.
                this.bind(mainConfiguration.getJwtKey()).to(String.class).named("jwtKey");
                this.bindFactory(JacksonObjectMapperProvider.class).to(ObjectMapper.class).in(Singleton.class);
            }
        });
        register(new GuiceBridgeFeature(mainConfiguration));
        register(CrnkCustomFeature.class);
    }

}
