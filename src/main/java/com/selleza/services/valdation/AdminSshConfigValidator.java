/*
 * Rejects only the exact, case-sensitive string "admin". Null and every other value, such as
 * "Admin", pass.
 */
package com.selleza.services.valdation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class AdminSshConfigValidator implements ConstraintValidator<AdminSshConfig, String> {
    /**
     * This constraint has no attributes to read.
     */
    @Override
    public void initialize(AdminSshConfig constraintAnnotation) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value != null) {
            return !"admin".equals(value);
        }

        return true;
    }
}
