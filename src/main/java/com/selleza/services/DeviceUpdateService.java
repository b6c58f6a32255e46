/*
 * Declares device update operations: creating updates from requests or scheduled actions, querying
 * updates and update checks per device or overall, requesting checks and marking an update
 * interrupted.
 */
package com.selleza.services;

import com.selleza.services.dto.DeviceUpdateCreateRequest;
import com.selleza.services.dto.DeviceUpdateCreateResponse;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdateCheck;
import com.selleza.storage.entities.DeviceUpdateRequest;
import com.selleza.storage.entities.ScheduledAction;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface DeviceUpdateService {
    DeviceUpdateCreateResponse createUpdates(DeviceUpdateCreateRequest createRequest);
    Collection<DeviceUpdate> getUnfinishedUpdates();
    Collection<DeviceUpdate> getRequestedUpdates();
    /**
     * DeviceTaskServiceImpl calls this before admitting a task, and refuses any task that cannot
     * run during an update while this returns true.
     */
    boolean deviceHasUnfinishedUpdate(UUID deviceId);
    DeviceUpdate get(UUID updateId);
    List<DeviceUpdate> getAll();
    List<DeviceUpdateCheck> getUpdateChecksForDevice(UUID deviceId);
    DeviceUpdateCheck getLatestUpdateCheckForDevice(UUID deviceId);
    /**
     * Returns a boolean, like checkForDevice on the status service, rather than the created check.
     */
    boolean requestUpdateCheckForDevice(UUID deviceId);
    List<DeviceUpdate> getUpdatesForDevice(UUID deviceId);
    void markInterrupted(DeviceUpdate update);
    DeviceUpdateRequest startUpdateFromScheduledAction(ScheduledAction scheduledAction);
}
