/*
 * Validated request for fetching RRD data over a time range for a set of devices.
 * @ConstructorProperties lets a mapper build it by property name, and @Valid on the device set
 * cascades validation into each element.
 */
package com.selleza.services.dto;

import java.beans.ConstructorProperties;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Value;
import org.hibernate.validator.constraints.NotEmpty;

@Value
public class RrdFetchRequest {
    @Valid
    @NotNull
    @Min(0)
    Long start;
    @Valid
    @Min(0)
    Long end;
    @Valid
    @Min(0)
    Long resolution;
    /**
     * Must hold at least one device definition, and each one is validated in turn.
     */
    @Valid
    @NotNull
    @NotEmpty
    Set<RrdFetchDeviceDefinition> devices;

    @ConstructorProperties({"start", "end", "resolution", "devices"})
    public RrdFetchRequest(Long start, Long end, Long resolution, Set<RrdFetchDeviceDefinition> devices) {
        this.start = start;
        this.end = end;
        this.resolution = resolution;
        this.devices = devices;
    }
}
