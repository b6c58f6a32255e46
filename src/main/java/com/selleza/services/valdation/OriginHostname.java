/*
 * Declares a constraint checked by OriginHostnameValidator, with the
 * selleza.error.incorrectOriginHostname message. Because it targets TYPE_USE, it can also mark
 * type arguments, such as List<@OriginHostname String>.
 */
package com.selleza.services.valdation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = OriginHostnameValidator.class)
public @interface OriginHostname {
    String message() default "{selleza.error.incorrectOriginHostname}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
