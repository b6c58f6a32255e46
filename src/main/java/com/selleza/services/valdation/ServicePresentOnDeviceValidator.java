/*
 * Fetches the status of the request's device from DeviceStatusService. It accepts the request only
 * if that status lists the requested service name.
 */
package com.selleza.services.valdation;

import com.selleza.services.DeviceStatusService;
import com.selleza.services.dto.ServiceControlRequest;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Check if service exists on device
 */
public class ServicePresentOnDeviceValidator implements ConstraintValidator<ServicePresentOnDevice, ServiceControlRequest> {

    @Inject
    private DeviceStatusService deviceStatusService;

    @Override
    public void initialize(ServicePresentOnDevice constraintAnnotation) {
    }

    @Override
    public boolean isValid(ServiceControlRequest request, ConstraintValidatorContext context) {
        // The request, the device status and its service list are all used without a null check,
        // so each must be present.
        return deviceStatusService.getForDevice(request.getDeviceId()).getServices().contains(request.getServiceName());
    }
}
