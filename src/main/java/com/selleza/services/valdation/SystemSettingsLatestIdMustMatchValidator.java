/*
 * Accepts a system settings id only when it equals the id of the record that SystemSettingsService
 * returns as latest. A null id passes.
 */
package com.selleza.services.valdation;

import com.selleza.services.SystemSettingsService;

import java.util.UUID;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SystemSettingsLatestIdMustMatchValidator implements ConstraintValidator<SystemSettingsLatestIdMustMatch, UUID> {

    @Inject
    private SystemSettingsService systemSettingsService;

    @Override
    public void initialize(SystemSettingsLatestIdMustMatch constraintAnnotation) {
    }

    @Override
    public boolean isValid(UUID value, ConstraintValidatorContext context) {
        if (value == null)
            return true;
        // The check is against the latest record at call time, so an id from an earlier record
        // fails once a newer one is returned.
        return value.equals(systemSettingsService.getLatest().getId());
    }
}
