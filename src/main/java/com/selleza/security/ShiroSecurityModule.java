package com.selleza.security;

import io.crnk.core.engine.filter.FilterBehavior;
import io.crnk.core.engine.filter.ResourceFilterBase;
import io.crnk.core.engine.filter.ResourceFilterContext;
import io.crnk.core.engine.http.HttpMethod;
import io.crnk.core.engine.information.resource.ResourceInformation;
import io.crnk.core.module.Module;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Crnk module that guards JSON:API resource types by their {@link Permissions} annotation, checked
 * against the current Shiro subject. Crnk answers 401 for an unauthenticated subject and 403 when
 * a permission is missing. Types without the annotation are not restricted here; an annotated type
 * is only readable, as its annotation names no permission for writing.
 */
public class ShiroSecurityModule implements Module {

    @Override
    public String getModuleName() {
        return "shiro-security";
    }

    @Override
    public void setupModule(ModuleContext context) {
        context.addResourceFilter(new PermissionsResourceFilter());
    }

    static FilterBehavior check(Class<?> resourceClass, HttpMethod method) {
        final Permissions permissions = resourceClass.getAnnotation(Permissions.class);
        if (permissions == null) {
            return FilterBehavior.NONE;
        }
        if (method != HttpMethod.GET) {
            return FilterBehavior.FORBIDDEN;
        }
        final ContextedPermissionAnnotationHandler handler =
                new ContextedPermissionAnnotationHandler(new SelleZaSecurityContext(SecurityUtils.getSubject()));
        try {
            for (RequiresPermissions required : permissions.get()) {
                handler.assertAuthorized(required);
            }
            return FilterBehavior.NONE;
        } catch (UnauthenticatedException e) {
            return FilterBehavior.UNAUTHORIZED;
        } catch (AuthorizationException e) {
            return FilterBehavior.FORBIDDEN;
        }
    }

    private static class PermissionsResourceFilter extends ResourceFilterBase {

        @Override
        public FilterBehavior filterResource(ResourceFilterContext filterContext, ResourceInformation resourceInformation,
                                             HttpMethod method) {
            return check(resourceInformation.getResourceClass(), method);
        }
    }
}
