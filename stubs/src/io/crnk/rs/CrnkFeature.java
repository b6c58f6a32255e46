/*
 * Stand-in for the crnk-rs module (io.crnk:crnk-rs), which is not served at the crnk-core 3.x
 * version this project uses. It holds only what the project calls: a JAX-RS Feature that boots
 * crnk-core's CrnkBoot with the feature context's properties and the added modules, then
 * registers the CrnkFilter that hands JSON:API requests to crnk-core. As in crnk-rs, a JAX-RS
 * WebApplicationException thrown by a repository answers with its own HTTP status.
 */
package io.crnk.rs;

import io.crnk.core.boot.CrnkBoot;
import io.crnk.core.engine.document.ErrorData;
import io.crnk.core.engine.error.ErrorResponse;
import io.crnk.core.engine.error.ExceptionMapper;
import io.crnk.core.module.Module;
import io.crnk.core.module.SimpleModule;

import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.RuntimeType;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

@ConstrainedTo(RuntimeType.SERVER)
public class CrnkFeature implements Feature {

    private final CrnkBoot boot = new CrnkBoot();

    public CrnkFeature() {
        // configured through getBoot() and addModule() before it is registered
    }

    public void addModule(Module module) {
        boot.addModule(module);
    }

    public CrnkBoot getBoot() {
        return boot;
    }

    /**
     * The crnk.config.web.path.prefix property without its leading slash, e.g. "jsonapi", as
     * JAX-RS gives request paths relative to the application root; null when none is set.
     */
    public String getWebPathPrefix() {
        final String prefix = boot.getWebPathPrefix();
        return prefix != null && prefix.startsWith("/") ? prefix.substring(1) : prefix;
    }

    @Override
    public boolean configure(FeatureContext context) {
        boot.setPropertiesProvider(key -> {
            final Object value = context.getConfiguration().getProperty(key);
            return value == null ? null : value.toString();
        });
        final SimpleModule jaxrsModule = new SimpleModule("jaxrs");
        jaxrsModule.addExceptionMapper(new WebApplicationExceptionMapper());
        boot.addModule(jaxrsModule);
        boot.boot();
        context.register(createCrnkFilter());
        return true;
    }

    protected CrnkFilter createCrnkFilter() {
        return new CrnkFilter(this);
    }

    private static class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {

        @Override
        public ErrorResponse toErrorResponse(WebApplicationException exception) {
            final int status = exception.getResponse().getStatus();
            return ErrorResponse.builder()
                    .setStatus(status)
                    .setSingleErrorData(ErrorData.builder().setStatus(String.valueOf(status)).setTitle(exception.getMessage()).build())
                    .build();
        }

        @Override
        public WebApplicationException fromErrorResponse(ErrorResponse errorResponse) {
            return new WebApplicationException(errorResponse.getHttpStatus());
        }

        @Override
        public boolean accepts(ErrorResponse errorResponse) {
            return false;
        }
    }
}
