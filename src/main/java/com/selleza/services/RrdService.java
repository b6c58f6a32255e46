/*
 * Declares per-device RRD operations: importing file content, listing datasources, reading or
 * fetching value ranges, building dump commands, requesting updates or deletion, and removing
 * files no longer listed as needed.
 */
package com.selleza.services;

import com.selleza.services.dto.RrdFetchRequest;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.RrdDatasource;

import java.util.List;
import java.util.UUID;

public interface RrdService {
    boolean importRrd(Device device, String uniqueFileId, String data);
    List<RrdDatasource> getAvailableDefinitions(List<UUID> deviceIds, List<String> files);
    String getRrd(UUID deviceId, String uniqueFileId, Long from, Long till, Long resolution);
    String[] getDumpCommands(Device device, List<String> files);
    boolean requestRrdUpdateForDevice(UUID deviceId);
    Object[][] fetchRrd(RrdFetchRequest fetchRequest);
    void deleteOutdatedFiles(Device device, List<String> neededFiles);
    boolean requestRrdDeletionOfDevice(UUID deviceId);
    void deleteRrds(UUID deviceId);
}
