/*
 * Bean Validation constraint for methods and fields holding a collection of email address strings.
 * Each entry is checked by ValidEmailsValidator.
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
@Constraint(validatedBy = ValidEmailsValidator.class)
public @interface ValidEmails {
    String message() default "{selleza.error.emailsNotValid}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
