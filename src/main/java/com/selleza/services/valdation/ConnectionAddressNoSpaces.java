package com.selleza.services.valdation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Requires a connection address to be an IP address or a host name without surrounding spaces.
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ConnectionAddressNoSpacesValidator.class)
public @interface ConnectionAddressNoSpaces {
    String message() default "{selleza.error.connectionAddressIncorrect}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
