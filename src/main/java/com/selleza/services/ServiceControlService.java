/*
 * Contract for running a service-control request against one device and returning its output.
 */
package com.selleza.services;

import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.ServiceControlResponse;

import java.util.UUID;

public interface ServiceControlService {
    ServiceControlResponse handleServiceRequest(UUID deviceId, ServiceControlRequest serviceControlRequest);
}
