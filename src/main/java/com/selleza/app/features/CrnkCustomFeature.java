/*
 * Configures the JAX-RS application to serve Crnk JSON:API resources under /jsonapi. It registers
 * the authentication filter, then builds a Crnk feature with the injected object mapper, service
 * discovery, a lenient URL mapper and the Shiro security module, and registers that feature. All
 * of this happens in configure; the constructor only stores the injected values.
 */
package com.selleza.app.features;

import com.selleza.di.CrnkServiceDiscovery;
import com.selleza.security.AuthenticationFilter;
import com.selleza.security.ShiroSecurityModule;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.crnk.core.queryspec.mapper.DefaultQuerySpecUrlMapper;
import io.crnk.rs.CrnkFeature;
import io.crnk.rs.CrnkFilter;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

public class CrnkCustomFeature implements Feature {

    private static String WEB_PATH_PREFIX = "/jsonapi";
    private final ObjectMapper objectMapper;
    private final CrnkServiceDiscovery serviceDiscovery;
    private final String resourceDefaultDomain;

    @Inject
    public CrnkCustomFeature(
            ObjectMapper objectMapper,
            CrnkServiceDiscovery serviceDiscovery,
            @Named("crnk.config.core.resource.domain") String resourceDefaultDomain) {
        this.objectMapper = objectMapper;
        this.serviceDiscovery = serviceDiscovery;
        this.resourceDefaultDomain = resourceDefaultDomain;
    }

    @Override
    public boolean configure(FeatureContext featureContext) {
        // AuthenticationFilter is registered with priority 100
        featureContext.register(AuthenticationFilter.class, 100);
        
        // Both values are set as context properties so Crnk can pick up the resource domain and
        // the path prefix.
        featureContext.property("crnk.config.core.resource.domain", resourceDefaultDomain);
        featureContext.property("crnk.config.web.path.prefix", WEB_PATH_PREFIX);

        DefaultQuerySpecUrlMapper querySpecUrlMapper = new DefaultQuerySpecUrlMapper();
        // Malformed query parameters and filters on unknown attributes are tolerated instead of
        // causing the request to be rejected.
        querySpecUrlMapper.setIgnoreParseExceptions(true);
        querySpecUrlMapper.setAllowUnknownAttributes(true);
        // Without this, the mapper would not recognize an ALLOR operator in a filter parameter.
        querySpecUrlMapper.addSupportedOperator(AllOrFilterOperator.ALLOR);
        // The anonymous subclass swaps in WebPrefixAwareCrnkFilter as the request filter Crnk
        // uses.
        CrnkFeature feature = new CrnkFeature() {
            protected CrnkFilter createCrnkFilter() {
                return new WebPrefixAwareCrnkFilter(this);
            }
        };
        feature.getBoot().setObjectMapper(objectMapper);
        feature.getBoot().setUrlMapper(querySpecUrlMapper);
        feature.getBoot().setServiceDiscovery(serviceDiscovery);
        // Collections requested without an explicit page limit return at most 20 items per page.
        feature.getBoot().setDefaultPageLimit(20L);

        // Add Shiro security module to Crnk
        io.crnk.core.module.Module module = new ShiroSecurityModule();
        feature.addModule(module);

        // The feature is registered only after all boot settings and the module are applied, so it
        // carries them.
        featureContext.register(feature);

        return true;
    }
    
}
