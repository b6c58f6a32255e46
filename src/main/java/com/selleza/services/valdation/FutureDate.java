package com.selleza.services.valdation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Requires an instant to lie more than plusSeconds after the moment of validation. Null passes.
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = FutureDateValidator.class)
public @interface FutureDate {
    String message() default "{selleza.error.dateNotInFuture}";

    int plusSeconds() default 0;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
