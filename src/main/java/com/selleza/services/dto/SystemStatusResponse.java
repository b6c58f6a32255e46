/*
 * Immutable status snapshot for a window from since to to, assembled through the Lombok-generated
 * builder; @Value makes every field private and final with getters, so values are set only when
 * built.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.Permission;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class SystemStatusResponse {

    Instant since;

    Instant to;

    Permission currentLicense;

    int currentNumberOfDevices;

    int maxAllowedNumberOfDevices;

    List<UUID> configsUpdated;

    int devicesWithConfigsUpdated;

    int devicesDown;

    List<UUID> devicesBecameUp;

    List<UUID> devicesBecameDown;

    List<UUID> devicesBecameDownMoreThan;

    int devicesBecameDownMoreThanTimes;

    List<UUID> devicesNeedUpgrade;

    Map<String, ?> performanceCheckStats;

}
