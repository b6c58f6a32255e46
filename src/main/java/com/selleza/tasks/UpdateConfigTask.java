package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;

/**
 * Periodic config backup: downloads the device's config and stores it when it changed.
 */
public class UpdateConfigTask extends DeviceLockingTask {

    @Inject
    UpdateConfigTask(@Assisted UUID deviceId, DeviceContactService deviceContactService, Datastore datastore) {
        super(deviceId, deviceContactService, datastore);
    }

    @Override
    public void perform() {
        deviceContactService.updateConfigIfNeeded(getDeviceId());
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // Switched off by the config-updates flag.
        return disabled.isConfigUpdates();
    }
}
