/*
 * Asks DeviceContactService for a device's current status, at priority 700, and can be switched
 * off by the statusChecks flag of Disabled.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.Disabled;
import com.google.inject.Inject;

import dev.morphia.Datastore;

import java.util.UUID;

public class FetchStatusTask extends DeviceLockingTask {

    @Inject
    FetchStatusTask(@Assisted UUID deviceId, DeviceContactService deviceContactService, Datastore datastore) {
        super(deviceId, deviceContactService, datastore);
    }

    @Override
    public void perform() {
       // Uses getDeviceId, which returns the same deviceId the base class locks on.
       deviceContactService.fetchCurrentStatus(getDeviceId());
    }

    @Override
    public Integer getPriority() {
        // Overrides the base default of 1000 with 700.
        return 700;
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // The task counts as disabled exactly when statusChecks is set in the Disabled entity.
        return disabled.isStatusChecks();
    }
}
