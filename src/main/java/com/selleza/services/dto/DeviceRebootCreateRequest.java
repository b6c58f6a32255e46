/*
 * Request body listing the devices to reboot; the list must be non-null, non-empty and pass the
 * DevicesAccessible check.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DevicesAccessible;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.UUID;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

@Data
public class DeviceRebootCreateRequest {

    @NotEmpty
    @DevicesAccessible
    private final List<UUID> deviceIds;

    @ConstructorProperties({"deviceIds"})
    public DeviceRebootCreateRequest(List<UUID> deviceIds) {
        this.deviceIds = deviceIds;
    }
}
