/*
 * Bean Validation constraint for methods and fields holding a settings id. It is checked by
 * SettingsLatestIdMustMatchValidator, which requires the id to equal that of the latest stored
 * settings.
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
@Constraint(validatedBy = SettingsLatestIdMustMatchValidator.class)
public @interface SettingsLatestIdMustMatch {
    String message() default "{selleza.error.settingsLatestIdMustMatch}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
