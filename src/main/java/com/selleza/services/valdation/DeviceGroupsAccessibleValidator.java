/*
 * Passes the whole id collection to DeviceGroupService in one call, so the result is a single yes
 * or no for all groups. Null or empty collections go to the service unchanged.
 */
package com.selleza.services.valdation;

import com.selleza.services.DeviceGroupService;

import java.util.Collection;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DeviceGroupsAccessibleValidator implements ConstraintValidator<DeviceGroupsAccessible, Collection<UUID>> {
    @Inject
    private DeviceGroupService deviceGroupService;

    @Override
    public void initialize(DeviceGroupsAccessible constraintAnnotation) {
    }

    @Override
    public boolean isValid(Collection<UUID> ids, ConstraintValidatorContext context) {
        return deviceGroupService.canCurrentUserAccessAllSpecifiedDeviceGroups(ids);
    }
}
