/*
 * Declares a method and field constraint that AliasCollectionNameUniqueValidator checks. Failures
 * use the selleza.error.aliasCollectionNameMustBeUnique message key, and groups and payload are
 * the standard constraint attributes.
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
@Constraint(validatedBy = AliasCollectionNameUniqueValidator.class)
public @interface AliasCollectionNameUnique {
    String message() default "{selleza.error.aliasCollectionNameMustBeUnique}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
