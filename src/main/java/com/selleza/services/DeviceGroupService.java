/*
 * Declares the management of device groups (creation, update, deletion, membership of users and
 * devices) and the access checks that tie users to the devices of their groups. Other services ask
 * it either to narrow a Morphia query in place or for the AllowedDevices value, which reports full
 * access or a set of permitted device ids.
 */
package com.selleza.services;

import com.selleza.services.dto.AllowedDevices;
import com.selleza.services.dto.DeviceGroupCreateRequest;
import com.selleza.services.dto.DeviceGroupUpdateRequest;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.HasDeviceReference;
import com.selleza.storage.entities.User;

import dev.morphia.query.Query;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface DeviceGroupService {

    /**
     * deviceField names the entity field holding the device reference; ConfigServiceImpl passes
     * "device" and ignores any result, relying on the query being changed in place.
     */
    void addFilterToQueryToLimitDevicesOfCurrentUser(Query<? extends HasDeviceReference> query, String deviceField);

    /**
     * Falls back to the default group when the id is null; an id that matches no group throws.
     */
    DeviceGroup getFromIdOrDefault(UUID deviceGroupId);

    /**
     * Varargs form of the overload below, which takes a collection of ids.
     */
    boolean canCurrentUserAccessAllSpecifiedDeviceGroups(UUID... deviceGroupIds);

    boolean canCurrentUserAccessAllSpecifiedDeviceGroups(Collection<UUID> deviceGroupIds);

    DeviceGroup create(DeviceGroupCreateRequest deviceGroupCreateRequest);

    void delete(UUID deviceGroupId);

    DeviceGroup update(DeviceGroupUpdateRequest deviceGroupUpdateRequest);

    DeviceGroup getById(UUID id);

    List<DeviceGroup> getAll();

    List<DeviceGroup> getAllForUser(User user);

    void addUsers(UUID id, Set<UUID> userIds);

    void removeUsers(UUID id, Set<UUID> userIds);

    void moveDevices(UUID id, Set<UUID> deviceIds);

    boolean canCurrentUserAccessAllSpecifiedDevices(Collection<UUID> deviceIds);

    boolean canUserAccessAllSpecifiedDevices(User user, Collection<UUID> deviceIds);

    /**
     * Callers test canAccessAll first and read the id set only when it is false.
     */
    AllowedDevices getAllDevicesCurrentUserIsLimitedTo();

    boolean canCurrentUserAccessAllDeviceGroups();

}
