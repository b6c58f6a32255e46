/*
 * Accepts a settings id only when it equals the id of the record that SettingsService returns as
 * latest. A null id passes.
 */
package com.selleza.services.valdation;

import com.selleza.services.SettingsService;

import java.util.UUID;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SettingsLatestIdMustMatchValidator implements ConstraintValidator<SettingsLatestIdMustMatch, UUID> {

    @Inject
    private SettingsService settingsService;

    @Override
    public void initialize(SettingsLatestIdMustMatch constraintAnnotation) {
    }

    @Override
    public boolean isValid(UUID value, ConstraintValidatorContext context) {
        if (value == null)
            return true;
        // The comparison is against whatever getLatest returns at the moment of the call. Once
        // that changes to another record, ids taken from the earlier record fail.
        return value.equals(settingsService.getLatest().getId());
    }
}
