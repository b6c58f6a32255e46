/*
 * A Guava scheduled service that runs housekeeping in one fixed sequence. It prunes log entries
 * older than keepLogsForDays, deletes old device configs, and then fetches plugins through the
 * connection agent service. An exception from any step skips the remaining steps, and under
 * AbstractScheduledService rules it also stops future runs.
 */
package com.selleza.services;

import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceServiceImpl extends AbstractScheduledService implements MaintenanceService {
    private static final Logger logger = LoggerFactory.getLogger(MaintenanceServiceImpl.class);

    private final LogService logService;
    private final ConnectionAgentService connectionAgentService;
    private final int keepLogsForDays;
    private final DeviceService deviceService;

    @Inject
    public MaintenanceServiceImpl(LogService logService, DeviceService deviceService,
                                  ConnectionAgentService connectionAgentService,
                                  @Named("keepLogsForDays") int keepLogsForDays) {
        this.logService = logService;
        this.deviceService = deviceService;
        this.connectionAgentService = connectionAgentService;
        this.keepLogsForDays = keepLogsForDays;
    }

    @Override
    protected void runOneIteration() throws Exception {
        // For example, with keepLogsForDays = 30 the cutoff is now minus 30 days. This takes the
        // automatic path, which has no 24-hour clamp and no user permission check.
        logService.deleteOlderThanAutomatically(Instant.now()
                .minus(keepLogsForDays, ChronoUnit.DAYS));
        deviceService.deleteOldConfigs();
        connectionAgentService.fetchPluginsFromSellezaCom();
    }

    @Override
    protected Scheduler scheduler() {
        // The first run comes 2 hours after start, then one every 12 hours.
        return Scheduler.newFixedRateSchedule(2, 12, TimeUnit.HOURS);
    }
}
