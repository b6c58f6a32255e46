/*
 * Null and "" pass. Any other value must appear in AVAILABLE_LANGUAGES, so a blank " " is checked
 * against the list rather than skipped.
 */
package com.selleza.services.valdation;

import com.selleza.services.dto.AvailableLocalizationSettingsResponse;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class AvailableLanguageValidator implements ConstraintValidator<AvailableLanguage, String> {
    @Override
    public void initialize(AvailableLanguage constraintAnnotation) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return StringUtils.isEmpty(value) || AvailableLocalizationSettingsResponse.AVAILABLE_LANGUAGES.contains(value);
    }
}
