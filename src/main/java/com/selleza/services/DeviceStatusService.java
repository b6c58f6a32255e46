/*
 * Declares how a device's Status is stored and read, and how a status check is requested.
 */
package com.selleza.services;

import com.selleza.storage.entities.Status;

import java.util.List;
import java.util.UUID;

public interface DeviceStatusService {
    void updateStatus(UUID deviceId, Status devStatus);
    List<Status> getForAll();
    Status getForDevice(UUID deviceId);
    boolean checkForDevice(UUID deviceId);
}
