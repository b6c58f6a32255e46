/*
 * Request holding device ids; bean validation rejects a null or empty list and runs the
 * DevicesAccessible check on it.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DevicesAccessible;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.hibernate.validator.constraints.NotEmpty;

@Value
@NonFinal
public class UpdateConnectionAgentRequest {

    @NotEmpty
    @DevicesAccessible
    List<UUID> deviceIds;

    /**
     * Names the parameter so Jackson can bind deviceIds through this constructor.
     */
    @ConstructorProperties("deviceIds")
    public UpdateConnectionAgentRequest(List<UUID> deviceIds) {
        this.deviceIds = deviceIds;
    }
}
