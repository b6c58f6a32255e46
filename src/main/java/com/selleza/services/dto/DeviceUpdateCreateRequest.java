/*
 * Request body naming the devices to update, with the same non-empty and DevicesAccessible rules
 * as the reboot request.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DevicesAccessible;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.NotEmpty;

@Data
public class DeviceUpdateCreateRequest {

    @NotEmpty
    @Getter
    @DevicesAccessible
    private final List<UUID> deviceIds;

    /**
     * Not a constructor argument, so it stays false unless the setter turns it on after
     * construction.
     */
    @Setter
    boolean allowMajorUpgrades;

    public boolean getAllowMajorUpgrades() {
        return allowMajorUpgrades;
    }

    @ConstructorProperties({"deviceIds"})
    public DeviceUpdateCreateRequest(List<UUID> deviceIds) {
        this.deviceIds = deviceIds;
    }
}
