/*
 * Bean Validation constraint for methods and fields holding role ids. It is checked by
 * RolesSubsetCurrentUserValidator, which asks the role service whether the current subject already
 * has every permission of those roles.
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
@Constraint(validatedBy = RolesSubsetCurrentUserValidator.class)
public @interface RolesSubsetCurrentUser {
    String message() default "{selleza.error.rolesNotSubsetOfCurrentUser}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
