/*
 * Restores a stored configuration onto a device by passing the ConfigRestore record to
 * DeviceContactService under the device lock, and honours the configRestores flag of Disabled.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.Disabled;
import com.google.inject.Inject;

import dev.morphia.Datastore;

public class RestoreConfigTask extends DeviceLockingTask {
    private final ConfigRestore configRestore;

    @Inject
    RestoreConfigTask(@Assisted ConfigRestore configRestore, DeviceContactService deviceContactService, Datastore datastore) {
        // Reads the device id from the restore record, so configRestore and its device must be
        // non-null or construction fails.
        super(configRestore.getDevice().getId(), deviceContactService, datastore);
        this.configRestore = configRestore;
    }

    @Override
    public void perform() {
        deviceContactService.restoreConfigOnDevice(configRestore);
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // The task counts as disabled exactly when configRestores is set; the priority stays at
        // the base default of 1000.
        return disabled.isConfigRestores();
    }
}
