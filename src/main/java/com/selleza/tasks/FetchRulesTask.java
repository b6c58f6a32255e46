/*
 * Asks DeviceContactService to fetch a device's rules, and is switched off by the configUpdates
 * flag of Disabled.
 */
package com.selleza.tasks;

import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import java.util.UUID;

public class FetchRulesTask extends DeviceLockingTask {

    protected FetchRulesTask(UUID deviceId, DeviceContactService deviceContactService, Datastore datastore) {
        super(deviceId, deviceContactService, datastore);
    }

    @Override
    protected void perform() {
        deviceContactService.fetchRules(getDeviceId());
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // Shares the configUpdates switch rather than having a rules-specific flag.
        return disabled.isConfigUpdates();
    }
}
