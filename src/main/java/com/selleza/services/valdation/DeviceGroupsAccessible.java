/*
 * Targets methods, fields and parameters for a collection of group ids.
 * DeviceGroupsAccessibleValidator checks it, reporting failures with the
 * selleza.error.deviceGroupsNotAccessible message key.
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
@Constraint(validatedBy = DeviceGroupsAccessibleValidator.class)
public @interface DeviceGroupsAccessible {
    String message() default "{selleza.error.deviceGroupsNotAccessible}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
