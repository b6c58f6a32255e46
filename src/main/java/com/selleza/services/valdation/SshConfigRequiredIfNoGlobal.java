/*
 * Bean Validation constraint for methods, fields and parameters holding an SSH config. It is
 * checked by SshConfigRequiredIfNoGlobalValidator against the latest settings' SSH config.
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
@Constraint(validatedBy = SshConfigRequiredIfNoGlobalValidator.class)
public @interface SshConfigRequiredIfNoGlobal {
    String message() default "{selleza.error.sshConfigRequiredIfNoGlobal}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
