/*
 * Asks DeviceContactService to check the connection agent version of one device, running through
 * DeviceLockingTask's lock handling.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;

public class CheckConnectionAgentVersionTask extends DeviceLockingTask {

    @Inject
    public CheckConnectionAgentVersionTask(@Assisted UUID deviceId, DeviceContactService deviceContactService, Datastore datastore) {
        super(deviceId, deviceContactService, datastore);
    }

    @Override
    protected void perform() {
        deviceContactService.checkConnectionAgentVersion(deviceId);
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        return false;
    }

}
