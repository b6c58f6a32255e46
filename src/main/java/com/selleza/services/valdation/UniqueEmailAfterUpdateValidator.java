/*
 * Looks up any user that already has the request's email through UserService. It accepts the
 * request when there is no such user or that user has the request's own id; otherwise it marks the
 * email property.
 */
package com.selleza.services.valdation;

import com.selleza.services.UserService;
import com.selleza.services.dto.UserUpdateRequest;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class UniqueEmailAfterUpdateValidator implements ConstraintValidator<UniqueEmailAfterUpdate, UserUpdateRequest> {

    @Inject
    private UserService userService;

    @Override
    public void initialize(UniqueEmailAfterUpdate constraintAnnotation) {
    }

    @Override
    public boolean isValid(UserUpdateRequest value, ConstraintValidatorContext context) {
        var userByEmail = userService.getByEmail(value.getEmail());
        var emailUnique = userByEmail == null || userByEmail.getId().equals(value.getId());
        // The default class-level violation is turned off so the error is tied to the email field
        // rather than the whole request.
        if (!emailUnique) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("{selleza.error.emailNotUnique}").addPropertyNode("email").addConstraintViolation();
        }
        return emailUnique;
    }
}
