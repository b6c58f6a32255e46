/*
 * Accepts any non-null SSH config. A null one passes only when the latest settings from
 * SettingsService hold an SSH config.
 */
package com.selleza.services.valdation;

import com.selleza.services.SettingsService;
import com.selleza.storage.entities.SshConfig;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SshConfigRequiredIfNoGlobalValidator implements ConstraintValidator<SshConfigRequiredIfNoGlobal, SshConfig> {

    @Inject
    private SettingsService settingsService;

    @Override
    public void initialize(SshConfigRequiredIfNoGlobal constraintAnnotation) {
    }

    @Override
    public boolean isValid(SshConfig value, ConstraintValidatorContext context) {
        // Because of short-circuit evaluation, the settings lookup runs only when value is null.
        return value != null || settingsService.getLatest().getSshConfig() != null;
    }
}
