/*
 * Declares listing tags across devices and adding or removing a Tag on sets of devices, returning
 * affected-device counts.
 */
package com.selleza.services;

import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.Tag;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface DeviceTagService {
    List<DeviceTag> getAllTags();
    long addTagToDevices(Tag tag, Set<UUID> deviceIds);
    long removeTagFromDevices(Tag tag, Set<UUID> deviceIds);
    long removeTagFromAllDevices(Tag tag);
}
