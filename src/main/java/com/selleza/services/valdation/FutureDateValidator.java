/*
 * An instant passes only if it lies strictly more than plusSeconds after the current time; null
 * passes.
 */
package com.selleza.services.valdation;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class FutureDateValidator implements ConstraintValidator<FutureDate, Instant> {
    private int plusSeconds = 0;

    @Override
    public void initialize(FutureDate constraintAnnotation) {
        plusSeconds = constraintAnnotation.plusSeconds();
    }

    @Override
    public boolean isValid(Instant value, ConstraintValidatorContext context) {
        // With plusSeconds=300, now+300s fails because subtracting 300 gives exactly now, which is
        // not after now, while now+301s passes. The clock is read on every call.
        return value == null || value.minus(plusSeconds, ChronoUnit.SECONDS).isAfter(Instant.now());
    }
}
