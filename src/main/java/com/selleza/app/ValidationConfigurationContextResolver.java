/*
 * Supplies Jersey's Bean Validation setup. Constraint validators are created by Jersey's injecting
 * factory so they can receive injected dependencies, and parameter names come from Paranamer.
 * Messages are interpolated in the first language of the request's Accept-Language list. The inner
 * interpolator reads the HttpHeaders injected into the enclosing resolver.
 */
package com.selleza.app;

import java.util.Locale;

import javax.validation.MessageInterpolator;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.ContextResolver;

import org.apache.commons.collections.CollectionUtils;
import org.glassfish.jersey.server.validation.ValidationConfig;
import org.glassfish.jersey.server.validation.internal.InjectingConstraintValidatorFactory;
import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;
import org.hibernate.validator.parameternameprovider.ParanamerParameterNameProvider;

/**
 * Resolves the configuration for BeanValidation. Enables Jersey to use DI while injecting validators and
 * interpolates messages in the request's most preferred language.
 */
public class ValidationConfigurationContextResolver implements ContextResolver<ValidationConfig> {

    @javax.ws.rs.core.Context
    private ResourceContext resourceContext;

    @javax.ws.rs.core.Context
    HttpHeaders headers;

    @Override
    public ValidationConfig getContext(Class<?> type) {
        final ValidationConfig config = new ValidationConfig();
        // Taking the factory from ResourceContext lets Jersey build it with injection applied.
        final InjectingConstraintValidatorFactory injectingConstraintValidatorFactory = resourceContext.getResource(InjectingConstraintValidatorFactory.class);
        config.constraintValidatorFactory(injectingConstraintValidatorFactory);
        config.parameterNameProvider(new ParanamerParameterNameProvider());
        config.messageInterpolator(new AcceptLangMessageInterpolator());
        return config;
    }

    private class AcceptLangMessageInterpolator extends ResourceBundleMessageInterpolator {
        @Override
        public String interpolate(String messageTemplate, MessageInterpolator.Context context) {
            Locale mostPreferredLocale = null;
            try{
                if(headers!=null && CollectionUtils.isNotEmpty(headers.getAcceptableLanguages())){
                    // The list is ordered by preference, highest first, so Accept-Language
                    // "de;q=0.5, fr" yields French.
                    mostPreferredLocale = headers.getAcceptableLanguages().get(0);
                }
                if(mostPreferredLocale != null){
                    return interpolate(messageTemplate, context, mostPreferredLocale);
                }
            }catch (Exception e){
                // fall back to the default locale
            }
            // Reached when there is no header context, no listed language, or the lookup above
            // threw; the parent then picks the locale itself.
            return super.interpolate(messageTemplate, context);
        }
    }

}
