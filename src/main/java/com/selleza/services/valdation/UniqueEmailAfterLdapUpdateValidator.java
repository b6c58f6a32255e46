/*
 * Looks up any user that already has the request's email through UserService. It accepts the
 * request when there is no such user or that user is the one being updated; otherwise it reports
 * the error on email.
 */
package com.selleza.services.valdation;

import com.selleza.services.UserService;
import com.selleza.services.dto.UserLdapUpdateRequest;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class UniqueEmailAfterLdapUpdateValidator
        implements ConstraintValidator<UniqueEmailAfterLdapUpdate, UserLdapUpdateRequest> {
    @Inject
    private UserService userService;

    @Override
    public void initialize(UniqueEmailAfterLdapUpdate constraintAnnotation) {
    }

    @Override
    public boolean isValid(UserLdapUpdateRequest value, ConstraintValidatorContext context) {
        var userByEmail = userService.getByEmail(value.getEmail());
        // Example: if the address belongs to user A and the request's id is A, the update keeps
        // its own address and passes. If the address belongs to user B, it fails.
        var emailUnique = userByEmail == null || userByEmail.getId().equals(value.getId());
        if (!emailUnique) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("{selleza.error.emailNotUnique}").addPropertyNode("email").addConstraintViolation();
        }
        return emailUnique;
    }
}
