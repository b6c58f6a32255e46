/*
 * Class-level constraint on a two-factor secret request. It is checked by
 * TwoFactorAuthCodeValidator, which reports a failed code on the code property.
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
@Constraint(validatedBy = TwoFactorAuthCodeValidator.class)
public @interface TwoFactorAuthCodeCorrect {
    String message() default "{selleza.error.invalidTwoFactorAuthCode}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
