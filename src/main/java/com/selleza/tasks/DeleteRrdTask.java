/*
 * Removes a device's RRD data through RrdService under the device lock; no Disabled flag stops it
 * and anti-lockout does not apply.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.RrdService;
import com.selleza.storage.entities.Disabled;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;

public class DeleteRrdTask extends DeviceLockingTask {

    private final RrdService rrdService;

    @Inject
    protected DeleteRrdTask(@Assisted UUID deviceId, RrdService rrdService, Datastore datastore) {
        // No contact service is needed, so null goes to the base and deviceContactService stays
        // null here.
        super(deviceId, null, datastore);
        this.rrdService = rrdService;
    }

    @Override
    protected void perform() {
        rrdService.deleteRrds(deviceId);
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        return false;
    }

    @Override
    public Integer getPriority() {
        // Overrides the base default of 1000 with 1500.
        return 1500;
    }

    @Override
    public boolean canIgnoreAntiLockout() {
        return true;
    }
}
