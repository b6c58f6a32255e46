/*
 * Checks a Duration against inclusive bounds copied from the annotation in initialize; null
 * passes.
 */
package com.selleza.services.valdation;

import java.time.Duration;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DurationLimitsValidator implements ConstraintValidator<DurationLimits, Duration> {
    private long maxSec;
    private long minSec;

    @Override
    public void initialize(DurationLimits constraintAnnotation) {
        minSec = constraintAnnotation.minSec();
        maxSec = constraintAnnotation.maxSec();
    }

    @Override
    public boolean isValid(Duration value, ConstraintValidatorContext context) {
        // getSeconds drops the nanosecond part, rounding toward negative infinity. For example,
        // with maxSec=60 a 60.9s duration counts as 60 and passes.
        return value == null ||
                (value.getSeconds() >= minSec && value.getSeconds() <= maxSec);
    }
}
