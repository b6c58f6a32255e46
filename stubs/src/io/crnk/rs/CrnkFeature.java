/*
 * Stand-in for the crnk-rs module (io.crnk:crnk-rs), which is not served at the crnk-core 3.x
 * version this project uses. It holds only what the project calls: a JAX-RS Feature that boots
 * crnk-core's CrnkBoot with the feature context's properties and the added modules, then
 * registers the CrnkFilter that hands JSON:API requests to crnk-core.
 */
package io.crnk.rs;

import io.crnk.core.boot.CrnkBoot;
import io.crnk.core.module.Module;

import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.RuntimeType;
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
        boot.boot();
        context.register(createCrnkFilter());
        return true;
    }

    protected CrnkFilter createCrnkFilter() {
        return new CrnkFilter(this);
    }
}
