/*
 * Deletes a device through DeviceService under the device lock, with a higher priority value than
 * most tasks and exemption from anti-lockout.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceService;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;

public class DeleteDeviceTask extends DeviceLockingTask {

    private final boolean requestedByAgent;
    private final DeviceService deviceService;

    @Inject
    protected DeleteDeviceTask(@Assisted UUID deviceId, @Assisted boolean requestedByAgent,
                               DeviceService deviceService, Datastore datastore) {
        // Passes null for the contact service because deletion goes through DeviceService, so
        // deviceContactService stays null in this task and must not be used.
        super(deviceId, null, datastore);
        this.requestedByAgent = requestedByAgent;
        this.deviceService = deviceService;
    }

    @Override
    protected void perform() {
        // The requestedByAgent flag given at creation is forwarded unchanged to
        // DeviceService.delete.
        deviceService.delete(deviceId, requestedByAgent);
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        return false;
    }

    @Override
    public Integer getPriority() {
        // Returns 200, the smallest priority value among the tasks in this package; the base
        // default is 1000.
        return 200;
    }

    @Override
    public boolean canIgnoreAntiLockout() {
        return true;
    }
}
