/*
 * A device id passes only when the device exists, belongs to a group and the current user may
 * access that group. Access is decided by the device's group, not by the device itself.
 */
package com.selleza.services.valdation;

import com.selleza.services.DeviceGroupService;
import com.selleza.services.DeviceService;
import com.selleza.storage.entities.Device;

import java.util.UUID;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DeviceAccessibleValidator implements ConstraintValidator<DeviceAccessible, UUID> {
    @Inject
    private DeviceGroupService deviceGroupService;

    @Inject
    private DeviceService deviceService;

    @Override
    public void initialize(DeviceAccessible constraintAnnotation) {
    }

    @Override
    public boolean isValid(UUID id, ConstraintValidatorContext context) {
        Device device = deviceService.getById(id);

        // The && chain stops at the first false, so getDeviceGroup().getId() is reached only after
        // both null checks hold.
        return device != null &&
                device.getDeviceGroup() != null &&
                deviceGroupService.canCurrentUserAccessAllSpecifiedDeviceGroups(device.getDeviceGroup().getId());
    }
}
