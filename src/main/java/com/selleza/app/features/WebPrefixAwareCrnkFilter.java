/*
 * A pre-matching request filter that narrows Crnk handling to paths beginning with the feature's
 * web path prefix. Requests on other paths pass through untouched to normal resource matching.
 * Requests under the prefix are handed to Crnk's own filter, except OPTIONS requests.
 */
package com.selleza.app.features;

import io.crnk.rs.CrnkFeature;
import io.crnk.rs.CrnkFilter;

import java.util.Arrays;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.server.ContainerRequest;

/*
 * Handles only requests under the Crnk web path prefix; OPTIONS requests there get a fixed allowed-methods response.
 */
@PreMatching
@Priority(Integer.MAX_VALUE)
public class WebPrefixAwareCrnkFilter extends CrnkFilter {

    private final CrnkFeature feature;

    public WebPrefixAwareCrnkFilter(CrnkFeature feature) {
        super(feature);
        this.feature = feature;
        buildResponseForOptions();
    }

    private Response buildResponseForOptions(){
        Response.ResponseBuilder builder = Response.ok();
        builder.header("Access-Control-Allow-Methods", StringUtils.join(Arrays.asList("GET", "OPTIONS"), ","));
        return builder.build();
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // getPath(true) gives the decoded request path, which is compared against the prefix the
        // feature reports.
        if (((ContainerRequest) requestContext).getPath(true).startsWith(feature.getWebPathPrefix())) {
            if ("OPTIONS".equals(requestContext.getMethod())) {
                // Aborting replies at once with 200 and Access-Control-Allow-Methods set to
                // GET,OPTIONS, without reaching Crnk or any resource.
                requestContext.abortWith(buildResponseForOptions());
            } else {
                // Only non-OPTIONS requests under the prefix reach Crnk's own request processing.
                super.filter(requestContext);
            }
        }
    }

}
