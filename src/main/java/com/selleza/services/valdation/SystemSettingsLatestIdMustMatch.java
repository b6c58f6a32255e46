/*
 * Bean Validation constraint for methods and fields holding a system settings id. It is checked by
 * SystemSettingsLatestIdMustMatchValidator and shares its default message key with
 * SettingsLatestIdMustMatch.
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
@Constraint(validatedBy = SystemSettingsLatestIdMustMatchValidator.class)
public @interface SystemSettingsLatestIdMustMatch {
    String message() default "{selleza.error.settingsLatestIdMustMatch}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
