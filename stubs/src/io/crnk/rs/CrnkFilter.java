/*
 * Stand-in for the crnk-rs module (io.crnk:crnk-rs), which is not served at the crnk-core 3.x
 * version this project uses. It holds only what the project calls: a pre-matching JAX-RS request
 * filter that hands each request to crnk-core's request dispatcher and, when crnk answers it,
 * ends the request with crnk's response.
 */
package io.crnk.rs;

import io.crnk.core.engine.http.DefaultHttpRequestContextBase;
import io.crnk.core.engine.http.HttpResponse;
import io.crnk.core.engine.result.Result;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Response;

@PreMatching
@Priority(Integer.MAX_VALUE)
public class CrnkFilter implements ContainerRequestFilter {

    private final CrnkFeature feature;

    public CrnkFilter(CrnkFeature feature) {
        this.feature = feature;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        final Optional<Result<HttpResponse>> result;
        try {
            result = feature.getBoot().getRequestDispatcher().process(new RequestContext(requestContext, feature));
        } catch (IOException e) {
            throw new WebApplicationException(e);
        }
        // Requests crnk does not handle go on to the JAX-RS resources.
        if (result.isPresent()) {
            final HttpResponse response = result.get().get();
            if (response != null && response.getStatusCode() > 0) {
                Response.ResponseBuilder builder = Response.status(response.getStatusCode());
                if (response.getBody() != null) {
                    builder = builder.entity(new ByteArrayInputStream(response.getBody()));
                }
                for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
                requestContext.abortWith(builder.build());
            }
        }
    }

    /**
     * The JAX-RS request as crnk-core sees it: the path below the web path prefix, the query
     * parameters, the headers and the body.
     */
    private static final class RequestContext extends DefaultHttpRequestContextBase {

        private final ContainerRequestContext requestContext;
        private final CrnkFeature feature;
        private final String path;
        private final Map<String, Set<String>> parameters = new HashMap<>();
        private byte[] requestBody;
        private HttpResponse response = new HttpResponse();

        RequestContext(ContainerRequestContext requestContext, CrnkFeature feature) {
            this.requestContext = requestContext;
            this.feature = feature;
            this.path = buildPath(requestContext.getUriInfo().getPath(), feature.getWebPathPrefix());
            for (Map.Entry<String, List<String>> entry : requestContext.getUriInfo().getQueryParameters().entrySet()) {
                parameters.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
            }
        }

        /**
         * E.g. "jsonapi/devices/1" with prefix "jsonapi" gives "/devices/1".
         */
        private static String buildPath(String relativePath, String prefix) {
            String path = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
            if (prefix != null && !prefix.isEmpty() && path.startsWith(prefix)) {
                path = path.substring(prefix.length());
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return path;
        }

        @Override
        public Set<String> getRequestHeaderNames() {
            return requestContext.getHeaders().keySet();
        }

        @Override
        public String getRequestHeader(String name) {
            return requestContext.getHeaderString(name);
        }

        @Override
        public Map<String, Set<String>> getRequestParameters() {
            return parameters;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getBaseUrl() {
            String baseUrl = requestContext.getUriInfo().getBaseUri().toString();
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            final String prefix = feature.getWebPathPrefix();
            return prefix == null || prefix.isEmpty() ? baseUrl : baseUrl + "/" + prefix;
        }

        @Override
        public byte[] getRequestBody() {
            if (requestBody == null) {
                // A request without Content-Length or Transfer-Encoding has no body; reading it would wait.
                if (requestContext.getLength() <= 0 && requestContext.getHeaderString("Transfer-Encoding") == null) {
                    requestBody = new byte[0];
                    return requestBody;
                }
                try (InputStream is = requestContext.getEntityStream()) {
                    requestBody = is == null ? new byte[0] : is.readAllBytes();
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read the request body", e);
                }
            }
            return requestBody;
        }

        @Override
        public String getMethod() {
            return requestContext.getMethod();
        }

        @Override
        protected URI getNativeRequestUri() {
            return requestContext.getUriInfo().getRequestUri();
        }

        @Override
        public HttpResponse getResponse() {
            return response;
        }

        @Override
        public void setResponse(HttpResponse response) {
            this.response = response;
        }
    }
}
