/*
 * Checks a device's state after a system update by passing the DeviceUpdate record to
 * DeviceContactService.checkStatusAfterUpdate while DeviceLockingTask holds that device's lock.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import javax.inject.Inject;

public class CheckUpdateResultTask extends DeviceLockingTask {
    private final DeviceUpdate deviceUpdate;

    @Inject
    protected CheckUpdateResultTask(@Assisted DeviceUpdate deviceUpdate,
                                                DeviceContactService deviceContactService, Datastore datastore) {
        // The lock's device id comes from the update record, so deviceUpdate and its device must
        // be non-null or the constructor throws a NullPointerException.
        super(deviceUpdate.getDevice().getId(), deviceContactService, datastore);
        this.deviceUpdate = deviceUpdate;
    }

    @Override
    public void perform() {
        deviceContactService.checkStatusAfterUpdate(deviceUpdate);
    }

    @Override
    public Integer getPriority() {
        // Replaces the base default of 1000 with 500, matching the reboot tasks.
        return 500;
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        return false;
    }

    /**
     * Both overrides return true where the base returns false, so the result check is exempt from
     * update protection and anti-lockout.
     */
    @Override
    public boolean canRunDuringUpdate() {
        return true;
    }

    @Override
    public boolean canIgnoreAntiLockout() {
        return true;
    }
}
