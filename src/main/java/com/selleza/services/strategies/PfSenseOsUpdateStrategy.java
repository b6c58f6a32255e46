/*
 * Supplies the pfSense upgrade command to the shared CommonSenseOsUpdateStrategy logic. The
 * constructor forwards the per-update DeviceUpdate, three named timing settings and the injected
 * services to the superclass, and getUpdateCommand returns the fixed command string.
 */
package com.selleza.services.strategies;

import com.selleza.di.Assisted;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceContactService;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.LogService;
import com.selleza.services.SshService;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.tasks.TaskFactory;
import com.google.inject.Inject;

import dev.morphia.Datastore;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PfSenseOsUpdateStrategy extends CommonSenseOsUpdateStrategy implements OsUpdateStrategy {
    private static final Logger logger = LoggerFactory.getLogger(PfSenseOsUpdateStrategy.class);

    /**
     * %SUDO% stays literal here because this class never replaces it, and the flags go to
     * pfSense-upgrade unchanged.
     */
    private static final String UPDATE_COMMAND = "%SUDO%pfSense-upgrade -d -y";

    @Inject
    PfSenseOsUpdateStrategy(@Assisted DeviceUpdate update,
            @Named("rebootCheckInMinutes") int minutesForRebootCheck,
            @Named("majorUpgradeCheckInMinutes") int minutesForMajorUpgradeCheck,
            @Named("deviceLongCommandTimeoutInSeconds") int updateTimeoutInSeconds,
            SshService sshService,
            ConnectionAddressService connectionAddressService,
            DeviceTaskService deviceTaskService,
            LogService logService,
            DeviceContactService deviceContactService,
            Datastore datastore,
            TaskFactory taskFactory,
            VersionAndUpdatesCheckStrategyFactory versionAndUpdatesCheckStrategyFactory) {
        // Services are passed in the superclass's order (ssh, task, log, then connection address),
        // which differs from this constructor's parameter order, so keep the types aligned when
        // either side changes.
        super(update,
                minutesForRebootCheck,
                minutesForMajorUpgradeCheck,
                updateTimeoutInSeconds,
                sshService,
                deviceTaskService,
                logService,
                connectionAddressService,
                deviceContactService,
                datastore,
                taskFactory,
                versionAndUpdatesCheckStrategyFactory);
    }

    @Override
    protected String getUpdateCommand() {
        return UPDATE_COMMAND;
    }
}
