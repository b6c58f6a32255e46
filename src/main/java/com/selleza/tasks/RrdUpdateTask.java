/*
 * Updates a device's RRD data through DeviceContactService, retrying up to three times, at
 * priority 2000 and subject to the rrdUpdates flag of Disabled.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.Disabled;
import com.google.inject.Inject;

import dev.morphia.Datastore;

import java.util.UUID;

public class RrdUpdateTask extends DeviceLockingTask {

    @Inject
    RrdUpdateTask(@Assisted UUID deviceId, DeviceContactService deviceContactService, Datastore datastore) {
        super(deviceId, deviceContactService, datastore);
    }

    @Override
    public void perform() {
        int count = 0;
        boolean allUpdated = false;
        // count++ < 3 compares 0, 1 and 2 before incrementing, so updateRrd is called at most
        // three times and the loop stops at the first true. Three false results end perform
        // normally, so call() still reports success. An exception is not retried.
        while (count++ < 3 && !allUpdated) {
            if (deviceContactService.updateRrd(getDeviceId())) {
                allUpdated = true;
            }
        }
    }

    @Override
    public Integer getPriority() {
        // Returns 2000, the largest priority value among the tasks in this package.
        return 2000;
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        return disabled.isRrdUpdates();
    }
}
