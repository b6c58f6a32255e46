/*
 * Declares a Bean Validation constraint for methods and fields, checked by
 * AdminSshConfigValidator. On failure the message is resolved from the selleza.error.adminNotRoot
 * key.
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
@Constraint(validatedBy = AdminSshConfigValidator.class)
public @interface AdminSshConfig {
    String message() default "{selleza.error.adminNotRoot}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
