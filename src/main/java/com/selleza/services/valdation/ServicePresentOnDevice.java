/*
 * Class-level constraint on a service control request. It is checked by
 * ServicePresentOnDeviceValidator, which requires the named service to appear in the device's
 * reported status; on failure it reports a message key.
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
@Constraint(validatedBy = ServicePresentOnDeviceValidator.class)
public @interface ServicePresentOnDevice {
    String message() default "{selleza.error.serviceNotFoundOnDevice}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
