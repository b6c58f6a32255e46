/*
 * Requires a non-null SSH config only while DeviceService reports at least one device without its
 * own SSH config. When no such device exists, null is accepted too.
 */
package com.selleza.services.valdation;

import com.selleza.services.DeviceService;
import com.selleza.storage.entities.SshConfig;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SshConfigRequiredIfDevicesUseItValidator implements ConstraintValidator<SshConfigRequiredIfDevicesUseIt, SshConfig> {

    @Inject
    private DeviceService deviceService;

    @Override
    public void initialize(SshConfigRequiredIfDevicesUseIt constraintAnnotation) {
    }

    @Override
    public boolean isValid(SshConfig value, ConstraintValidatorContext context) {
        // The device query runs on every call, even when a non-null value would pass anyway.
        return !deviceService.anyDeviceWithoutSshConfigExists() || value != null;
    }
}
