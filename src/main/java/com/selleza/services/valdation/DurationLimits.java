/*
 * Constrains a value to whole-second bounds checked by DurationLimitsValidator. minSec defaults to
 * 0 and maxSec to Long.MAX_VALUE, so with the defaults only negative durations fail.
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
@Constraint(validatedBy = DurationLimitsValidator.class)
public @interface DurationLimits {
    String message() default "{selleza.error.durationLimits}";

    long minSec() default 0;
    long maxSec() default Long.MAX_VALUE;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
