package com.selleza.services.dto;

import com.selleza.services.valdation.ServicePresentOnDevice;

import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Starts, stops or restarts one service of a device. The device id comes from the request path;
 * serviceId tells apart several instances of one service and is empty when there are none.
 */
@Data
@ServicePresentOnDevice
public class ServiceControlRequest {
    @NotNull
    private UUID deviceId;

    @NotEmpty
    private String serviceName;

    @NotNull
    private String serviceId = "";

    @NotNull
    private ServiceControlAction action;
}
