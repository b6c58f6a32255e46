/*
 * Request to synchronize a rule collection onto devices, built from JSON through the annotated
 * constructor. Devices can be given two ways: as keys of interfaceByDevice or in the older
 * deviceIds list. getTargetDeviceIds merges both into one ordered set, and that merged set is what
 * carries the @DevicesAccessible constraint. Any property missing from the JSON stays null, and
 * the getters return it as null.
 */
package com.selleza.services.dto;

import com.selleza.rules.RuleCollectionSynchronizationOptions;
import com.selleza.services.valdation.DevicesAccessible;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RuleCollectionSyncRequest {

    private final Map<UUID, String> interfaceByDevice;
    private final Map<UUID, String> placementByDevice;

    @Deprecated
    private final List<UUID> deviceIds;

    private final RuleCollectionSynchronizationOptions synchronizationOptions;

    /**
     * Each JSON property maps to one argument. The fields hold the caller's maps and list as they
     * are, with no copying or null checks.
     */
    @JsonCreator
    public RuleCollectionSyncRequest(@JsonProperty("interfaceByDevice") Map<UUID, String> interfaceByDevice,
                                     @JsonProperty("deviceIds") List<UUID> deviceIds,
                                     @JsonProperty("synchronizationOptions") RuleCollectionSynchronizationOptions synchronizationOptions,
                                     @JsonProperty("placementByDevice") Map<UUID, String> placementByDevice) {
        this.interfaceByDevice = interfaceByDevice;
        this.deviceIds = deviceIds;
        this.synchronizationOptions = synchronizationOptions;
        this.placementByDevice = placementByDevice;
    }

    public Map<UUID, String> getInterfaceByDevice() {
        return interfaceByDevice;
    }

    public Map<UUID, String> getPlacementByDevice() {
        return placementByDevice;
    }

    public List<UUID> getDeviceIds() {
        return deviceIds;
    }

    /**
     * Hidden from JSON output, so it is a computed view rather than a property. Interface-map keys
     * are added first, then deviceIds, and the LinkedHashSet keeps that order and drops repeats.
     * For example, keys {A, B} and list [B, C] give [A, B, C]. If both sources are null, the
     * result is an empty set. Keys of placementByDevice are not added.
     */
    @JsonIgnore
    @DevicesAccessible
    public Set<UUID> getTargetDeviceIds() {
        Set<UUID> ids = new LinkedHashSet<>();
        if (interfaceByDevice != null) {
            ids.addAll(interfaceByDevice.keySet());
        }
        if (deviceIds != null) {
            ids.addAll(deviceIds);
        }

        return ids;
    }

    public RuleCollectionSynchronizationOptions getSynchronizationOptions() {
        return synchronizationOptions;
    }
}
