package com.selleza.services.valdation;

import com.selleza.services.RoleService;

import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * Checks that the current user holds all permissions of the given roles, so that roles
 * exceeding those of the current user cannot be assigned.
 */
public class RolesSubsetCurrentUserValidator implements ConstraintValidator<RolesSubsetCurrentUser, Set<UUID>> {
    /**
     * Injected field, so the validator has to be created by the injector for the service to be
     * set.
     */
    @Inject
    private RoleService roleService;

    @Override
    public void initialize(RolesSubsetCurrentUser constraintAnnotation) {
    }

    @Override
    public boolean isValid(Set<UUID> value, ConstraintValidatorContext context) {
        // Null passes; the permission comparison itself is left to RoleService.
        if (value != null) {
            Subject subject = SecurityUtils.getSubject();
            return roleService.userHasAllPermissionsOfRoles(subject, value);
        }
        return true;
    }
}
