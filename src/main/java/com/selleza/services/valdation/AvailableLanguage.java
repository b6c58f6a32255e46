/*
 * Declares a method and field constraint that AvailableLanguageValidator checks, reporting
 * failures with the selleza.error.languageNotAvailable message key.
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
@Constraint(validatedBy = AvailableLanguageValidator.class)
public @interface AvailableLanguage {
    String message() default "{selleza.error.languageNotAvailable}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
