/*
 * Class-level constraint on a connection-agent token request. It is checked by
 * PortRangeCorrectValidator against the request's tunnel port bounds and its allowed usages, and
 * it reports a message key when the range is rejected.
 */
package com.selleza.services.valdation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PortRangeCorrectValidator.class)
public @interface PortRangeCorrect {
    String message() default "{selleza.error.portRangeIncorrect}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
