/*
 * Adds WWW-Authenticate challenges for both the Basic and Bearer schemes to 401 responses whose
 * request carried no Authorization header, so a client learns which schemes it may use.
 */
package com.selleza.app;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Advertises the supported authentication modes when a request without credentials is rejected as unauthorized.
 */
public class AuthModesFilter implements ContainerResponseFilter {

    @Override
    public void filter(final ContainerRequestContext request, final ContainerResponseContext response) {
        // Requests that did send credentials get no challenge, so there the 401 means the
        // credentials given were rejected.
        if (response.getStatusInfo().equals(Response.Status.UNAUTHORIZED)
                && StringUtils.isEmpty(request.getHeaderString(HttpHeaders.AUTHORIZATION))) {
            response.getHeaders().add(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"SelleZa\", charset=\"UTF-8\"");
            response.getHeaders().add(HttpHeaders.WWW_AUTHENTICATE, "Bearer realm=\"SelleZa\", charset=\"UTF-8\"");
        }
    }
}
