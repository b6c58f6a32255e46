/*
 * Treats a null set as valid. Otherwise it asks the Shiro subject for the current thread whether
 * that subject is permitted every string in the set.
 */
package com.selleza.services.valdation;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class PermissionsSubsetCurrentUserValidator implements ConstraintValidator<PermissionsSubsetCurrentUser, Set<String>> {

    @Override
    public void initialize(PermissionsSubsetCurrentUser constraintAnnotation) {
    }

    @Override
    public boolean isValid(Set<String> value, ConstraintValidatorContext context) {
        if (value != null) {
            Subject subject = SecurityUtils.getSubject();
            // The set is copied into a String array because isPermittedAll takes varargs. It
            // returns true only if every single permission is held.
            return subject.isPermittedAll(value.toArray(new String[0]));
        }
        return true;
    }
}
