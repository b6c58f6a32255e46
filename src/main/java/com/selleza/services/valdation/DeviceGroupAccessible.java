/*
 * Targets methods, fields and parameters so a single group id can be checked.
 * DeviceGroupAccessibleValidator does the check, with the selleza.error.deviceGroupNotAccessible
 * message key.
 */
package com.selleza.services.valdation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DeviceGroupAccessibleValidator.class)
public @interface DeviceGroupAccessible {
    String message() default "{selleza.error.deviceGroupNotAccessible}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
