/*
 * Bean Validation constraint for methods and fields holding a set of permission strings. It is
 * checked by PermissionsSubsetCurrentUserValidator against the current Shiro subject. On failure
 * it reports a resource-bundle message key by default.
 */
package com.selleza.services.valdation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PermissionsSubsetCurrentUserValidator.class)
public @interface PermissionsSubsetCurrentUser {
    String message() default "{selleza.error.permissionsNotSubsetOfCurrentUser}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
