/*
 * Class-level constraint for objects that carry a password and its repetition, checked by
 * RepeatedPasswordValidator. When the two differ, the validator reports the violation on the
 * passwordRepeat property instead of the class.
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
@Constraint(validatedBy = RepeatedPasswordValidator.class)
public @interface RepeatedPassword {
    String message() default "{selleza.error.passwordsShouldMatch}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
