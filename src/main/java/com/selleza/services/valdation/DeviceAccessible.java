/*
 * Targets methods, fields and parameters, so a device id argument can be checked directly.
 * DeviceAccessibleValidator does the check, and selleza.error.deviceNotAccessible names the
 * message.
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
@Constraint(validatedBy = DeviceAccessibleValidator.class)
public @interface DeviceAccessible {
    String message() default "{selleza.error.deviceNotAccessible}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
