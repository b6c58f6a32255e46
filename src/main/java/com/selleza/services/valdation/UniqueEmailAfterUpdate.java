/*
 * Class-level constraint on a user update request. It is checked by
 * UniqueEmailAfterUpdateValidator, which reports a duplicate address on the email property.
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
@Constraint(validatedBy = UniqueEmailAfterUpdateValidator.class)
public @interface UniqueEmailAfterUpdate {
    String message() default "{selleza.error.emailNotUnique}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
