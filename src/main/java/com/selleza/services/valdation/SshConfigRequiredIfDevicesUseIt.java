/*
 * Bean Validation constraint for methods and fields holding an SSH config. It is checked by
 * SshConfigRequiredIfDevicesUseItValidator against the devices known to DeviceService.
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
@Constraint(validatedBy = SshConfigRequiredIfDevicesUseItValidator.class)
public @interface SshConfigRequiredIfDevicesUseIt {
    String message() default "{selleza.error.globalSshConfigRequired}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
