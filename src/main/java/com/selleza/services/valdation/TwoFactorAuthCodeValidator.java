/*
 * Asks TwoFactorAuthService whether the request's code is valid for the request's secret. When it
 * is not, the violation is moved from the whole request to its code property.
 */
package com.selleza.services.valdation;

import com.selleza.services.TwoFactorAuthService;
import com.selleza.services.dto.TwoFactorAuthSecretCreateUpdateRequest;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class TwoFactorAuthCodeValidator implements ConstraintValidator<TwoFactorAuthCodeCorrect, TwoFactorAuthSecretCreateUpdateRequest> {
    @Inject
    private TwoFactorAuthService twoFactorAuthService;

    @Override
    public void initialize(TwoFactorAuthCodeCorrect constraintAnnotation) {
    }

    @Override
    public boolean isValid(TwoFactorAuthSecretCreateUpdateRequest value, ConstraintValidatorContext context) {
        // Unlike most validators here, a null request fails instead of passing.
        if (value == null) {
            return false;
        }

        boolean codeValid = twoFactorAuthService.validateCode(value.getSecret(), value.getCode());
        // The default class-level violation is turned off and the same message key is attached to
        // the code property, so the error names that field.
        if (!codeValid) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("{selleza.error.invalidTwoFactorAuthCode}").addPropertyNode("code").addConstraintViolation();
        }
        return codeValid;
    }
}
