/*
 * Validity rests entirely on DeviceGroupService's access check for the one id. This class does no
 * null handling, so a null id reaches the service unchanged.
 */
package com.selleza.services.valdation;

import com.selleza.services.DeviceGroupService;

import java.util.UUID;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DeviceGroupAccessibleValidator implements ConstraintValidator<DeviceGroupAccessible, UUID> {
    @Inject
    private DeviceGroupService deviceGroupService;

    @Override
    public void initialize(DeviceGroupAccessible constraintAnnotation) {
    }

    @Override
    public boolean isValid(UUID id, ConstraintValidatorContext context) {
        return deviceGroupService.canCurrentUserAccessAllSpecifiedDeviceGroups(id);
    }
}
