package com.selleza.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Permissions a subject needs to read a JSON:API resource type, checked by
 * {@link ShiroSecurityModule}. Every listed {@link RequiresPermissions} must pass. Subclasses, such
 * as the flat views, inherit the annotation of the resource they extend.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Permissions {

    /**
     * Needed for GET requests on the resource type.
     */
    RequiresPermissions[] get() default {};
}
