/*
 * Runs a performance check for one device through PerformanceCheckService, holding the device
 * lock. It can be switched off by the performanceCheck flag of Disabled.
 */
package com.selleza.tasks;

import com.selleza.di.Assisted;
import com.selleza.services.PerformanceCheckService;
import com.selleza.storage.entities.Disabled;
import com.google.inject.Inject;

import dev.morphia.Datastore;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceCheckTask extends DeviceLockingTask {
    private static final Logger logger = LoggerFactory.getLogger(PerformanceCheckTask.class);

    private final PerformanceCheckService performanceCheckService;

    @Inject
    PerformanceCheckTask(@Assisted UUID deviceId, PerformanceCheckService performanceCheckService, Datastore datastore) {
        // Null goes to the base as contact service because the work uses PerformanceCheckService,
        // so deviceContactService is null in this task.
        super(deviceId, null, datastore);
        this.performanceCheckService = performanceCheckService;
    }

    @Override
    public void perform() {
        performanceCheckService.doPerformanceCheck(getDeviceId());
    }

    @Override
    public Integer getPriority() {
        // Returns 1800, against the base default of 1000.
        return 1800;
    }

    @Override
    public boolean isDisabled(Disabled disabled) {
        // The task counts as disabled exactly when the performanceCheck flag is set.
        return disabled.isPerformanceCheck();
    }
}
