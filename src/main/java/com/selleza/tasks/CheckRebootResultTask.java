/*
 * Checks a device's state after a reboot by passing the DeviceReboot record to
 * DeviceContactService.checkStatusAfterReboot while DeviceLockingTask holds that device's lock.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import javax.inject.Inject;

public class CheckRebootResultTask extends DeviceLockingTask {
    private final DeviceReboot deviceReboot;

    @Inject
    protected CheckRebootResultTask(@Assisted DeviceReboot deviceReboot,
                                                DeviceContactService deviceContactService, Datastore datastore) {
        // The device id used for locking is read from the reboot record, so deviceReboot and its
        // device must be non-null or construction fails with a NullPointerException.
        super(deviceReboot.getDevice().getId(), deviceContactService, datastore);
        this.deviceReboot = deviceReboot;
    }

    @Override
    public void perform() {
        deviceContactService.checkStatusAfterReboot(deviceReboot);
    }

    @Override
    public Integer getPriority() {
        // Overrides the base default of 1000 with 500, the same value RebootDeviceTask and
        // CheckUpdateResultTask return.
        return 500;
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        return false;
    }

    /**
     * Both flags return true here, unlike the base defaults, so this check is not held back by
     * update protection or anti-lockout.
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
