package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;

/**
 * Asks a device's connection agent to update itself; its version is checked again later. Only
 * requested by a user, so no Disabled flag stops it.
 */
public class UpdateConnectionAgentTask extends DeviceLockingTask {

    @Inject
    public UpdateConnectionAgentTask(@Assisted UUID deviceId, DeviceContactService deviceContactService, Datastore datastore) {
        super(deviceId, deviceContactService, datastore);
    }

    @Override
    protected void perform() {
        deviceContactService.updateConnectionAgent(deviceId);
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        return false;
    }
}
