/*
 * A name is valid when AliasesService reports it unused. The value, including null, goes straight
 * to the service.
 */
package com.selleza.services.valdation;

import com.selleza.services.AliasesService;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class AliasCollectionNameUniqueValidator
        implements ConstraintValidator<AliasCollectionNameUnique, String> {
    /**
     * Set by field injection, so the service is present only when the injector creates this
     * validator.
     */
    @Inject
    private AliasesService aliasesService;

    @Override
    public void initialize(AliasCollectionNameUnique constraint) {

    }

    @Override
    public boolean isValid(String name, ConstraintValidatorContext context) {
        return !aliasesService.isCollectionNameUsed(name);
    }
}
