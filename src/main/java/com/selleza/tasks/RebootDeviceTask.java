/*
 * Reboots a device by passing the DeviceReboot record to DeviceContactService.rebootDevice under
 * the device lock; no Disabled flag stops it.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import javax.inject.Inject;

public class RebootDeviceTask extends DeviceLockingTask {
    private final DeviceReboot reboot;

    @Inject
    protected RebootDeviceTask(@Assisted DeviceReboot reboot,
                               DeviceContactService deviceContactService, Datastore datastore) {
        // The lock's device id is taken from the reboot record, so reboot and its device must be
        // non-null or the constructor throws a NullPointerException.
        super(reboot.getDevice().getId(), deviceContactService, datastore);
        this.reboot = reboot;
    }

    @Override
    protected void perform() {
        deviceContactService.rebootDevice(reboot);
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        return false;
    }

    @Override
    public Integer getPriority() {
        // Returns 500, the same value as CheckRebootResultTask, in place of the base default of
        // 1000.
        return 500;
    }

    @Override
    public boolean canIgnoreAntiLockout() {
        // Exempt from anti-lockout, but unlike CheckRebootResultTask it keeps the base rule of not
        // running during an update.
        return true;
    }
}
