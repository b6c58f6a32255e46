/*
 * Passes the whole device id collection to DeviceGroupService's device access check in one call,
 * returning one answer for all ids. Null or empty collections reach the service unchanged.
 */
package com.selleza.services.valdation;

import com.selleza.services.DeviceGroupService;

import java.util.Collection;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DevicesAccessibleValidator implements ConstraintValidator<DevicesAccessible, Collection<UUID>> {
    @Inject
    private DeviceGroupService deviceGroupService;

    @Override
    public void initialize(DevicesAccessible constraintAnnotation) {
    }

    @Override
    public boolean isValid(Collection<UUID> ids, ConstraintValidatorContext context) {
        return deviceGroupService.canCurrentUserAccessAllSpecifiedDevices(ids);
    }
}
