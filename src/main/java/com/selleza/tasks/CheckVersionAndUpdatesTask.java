/*
 * Asks DeviceContactService to check a device's version and available updates, and can be switched
 * off through the versionAndUpdateChecks flag of Disabled.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;

public class CheckVersionAndUpdatesTask extends DeviceLockingTask {

    @Inject
    CheckVersionAndUpdatesTask(@Assisted UUID deviceId, DeviceContactService deviceContactService, Datastore datastore) {
        super(deviceId, deviceContactService, datastore);
    }

    @Override
    public void perform() {
        // getDeviceId returns the same deviceId field that other tasks read directly.
        deviceContactService.checkVersionAndUpdates(getDeviceId());
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // The task counts as disabled exactly when the Disabled entity's versionAndUpdateChecks
        // flag is set.
        return disabled.isVersionAndUpdateChecks();
    }
}
