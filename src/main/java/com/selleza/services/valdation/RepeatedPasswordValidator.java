/*
 * Rejects the object when either password field is null or empty. Otherwise it rejects the object
 * when the two strings differ, comparing them exactly and case-sensitively.
 */
package com.selleza.services.valdation;

import com.selleza.services.dto.WithRepeatedPassword;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class RepeatedPasswordValidator implements ConstraintValidator<RepeatedPassword, WithRepeatedPassword> {

    @Override
    public void initialize(RepeatedPassword constraintAnnotation) {
    }

    @Override
    public boolean isValid(WithRepeatedPassword value, ConstraintValidatorContext context) {
        // An empty field fails with the default class-level violation, not one tied to
        // passwordRepeat.
        if (StringUtils.isEmpty(value.getPassword()) || StringUtils.isEmpty(value.getPasswordRepeat()))
            return false;

        var passwordsMatch = value.getPassword().equals(value.getPasswordRepeat());
        // The default violation is turned off, and the same message key is attached to the
        // passwordRepeat property. This way the error points at that field rather than the whole
        // object.
        if (!passwordsMatch) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("{selleza.error.passwordsShouldMatch}").addPropertyNode("passwordRepeat").addConstraintViolation();
        }
        return passwordsMatch;
    }
}
