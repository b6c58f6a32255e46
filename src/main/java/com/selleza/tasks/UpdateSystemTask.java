package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import javax.inject.Inject;

/**
 * Runs an OS update on its device through the update strategy the DeviceUpdate picks.
 */
public class UpdateSystemTask extends DeviceLockingTask {
    private final DeviceUpdate deviceUpdate;

    @Inject
    UpdateSystemTask(@Assisted DeviceUpdate deviceUpdate, DeviceContactService deviceContactService, Datastore datastore) {
        // The device id comes from the update; a null device fails at construction.
        super(deviceUpdate.getDevice().getId(), deviceContactService, datastore);
        this.deviceUpdate = deviceUpdate;
    }

    @Override
    public void perform() {
        deviceContactService.updateOs(deviceUpdate);
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // Switched off by the system-updates flag.
        return disabled.isSystemUpdates();
    }

    @Override
    public boolean canRunDuringUpdate() {
        // The update this task runs is itself unfinished while the task waits in the queue.
        return true;
    }

}
