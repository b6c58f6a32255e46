/*
 * Class-level constraint on an LDAP user update request. It is checked by
 * UniqueEmailAfterLdapUpdateValidator, which reports a duplicate address on the email property.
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
@Constraint(validatedBy = UniqueEmailAfterLdapUpdateValidator.class)
public @interface UniqueEmailAfterLdapUpdate {
    String message() default "{selleza.error.emailNotUnique}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
