/*
 * Adds CORS headers to each response passing through this JAX-RS response filter: the configured
 * allowed origin, fixed lists of exposed and allowed headers, permission to send credentials, and
 * a fixed list of methods. The lists are joined once in the constructor and reused for every
 * response.
 */
package com.selleza.app;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple CORS filter. Reads allowed origin from config and adds a fixed set of allowed headers and methods.
 */
@PreMatching
@Priority(1000)
public class CORSFilter implements ContainerResponseFilter {

    private static final Logger logger = LoggerFactory.getLogger(CORSFilter.class);

    private final String allowOrigin;
    private final String exposeHeaders;
    private final String allowHeaders;
    private final String allowMethods;

    /**
     * Instantiates a CORS filter.
     * @param allowOrigin Allowed origin for CORS usage.
     */
    @Inject
    protected CORSFilter(@Named("corsAllowOrigin") String allowOrigin) {
        this.allowOrigin = allowOrigin;
        // Exposed and allowed headers are the same five names, joined as "Origin, Accept,
        // Authorization, Location, Content-Type".
        this.exposeHeaders = String.join(", ", "Origin", "Accept", "Authorization", "Location", "Content-Type");
        this.allowHeaders = String.join(", ", "Origin", "Accept", "Authorization", "Location", "Content-Type");
        this.allowMethods = String.join(", ", "GET", "POST", "PUT", "DELETE", "PATCH", "OPTIONS", "HEAD");
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
        // With an empty or null origin the Allow-Origin header is left out, while the other CORS
        // headers are still added.
        if (StringUtils.isNotEmpty(allowOrigin)) {
            response.getHeaders().add("Access-Control-Allow-Origin", allowOrigin);
        }
        response.getHeaders().add("Access-Control-Expose-Headers", exposeHeaders);
        response.getHeaders().add("Access-Control-Allow-Headers", allowHeaders);
        response.getHeaders().add("Access-Control-Allow-Credentials", "true");

        // Allow methods might be set already when creating responses.
        if (CollectionUtils.isEmpty((Collection) response.getHeaders().get("Access-Control-Allow-Methods"))) {
            response.getHeaders().add("Access-Control-Allow-Methods", allowMethods);
        }
    }

}
