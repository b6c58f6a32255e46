/*
 * Builds OS update strategies by hand. It receives the named timing values and shared services
 * once through injection, keeps them in final fields, and passes them, together with the caller's
 * DeviceUpdate, to the matching strategy constructor. Each create call returns a new strategy that
 * shares these service instances; only the DeviceUpdate differs between calls.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceContactService;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.LogService;
import com.selleza.services.SshService;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;

import javax.inject.Inject;
import javax.inject.Named;

public class OsUpdateStrategyFactoryImpl implements OsUpdateStrategyFactory {
    /**
     * The fields are passed through unchanged to every strategy this factory builds.
     */
    private final int minutesForRebootCheck;
    private final int minutesForMajorUpgradeCheck;
    private final int updateTimeoutInSeconds;
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;
    private final DeviceTaskService deviceTaskService;
    private final LogService logService;
    private final DeviceContactService deviceContactService;
    private final Datastore datastore;
    private final TaskFactory taskFactory;
    private final VersionAndUpdatesCheckStrategyFactory versionAndUpdatesCheckStrategyFactory;

    /**
     * Constructor injection needs bindings named rebootCheckInMinutes, majorUpgradeCheckInMinutes
     * and deviceLongCommandTimeoutInSeconds; if one is missing, this factory cannot be created.
     */
    @Inject
    public OsUpdateStrategyFactoryImpl(@Named("rebootCheckInMinutes") int minutesForRebootCheck,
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
        this.minutesForRebootCheck = minutesForRebootCheck;
        this.minutesForMajorUpgradeCheck = minutesForMajorUpgradeCheck;
        this.updateTimeoutInSeconds = updateTimeoutInSeconds;
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
        this.deviceTaskService = deviceTaskService;
        this.logService = logService;
        this.deviceContactService = deviceContactService;
        this.datastore = datastore;
        this.taskFactory = taskFactory;
        this.versionAndUpdatesCheckStrategyFactory = versionAndUpdatesCheckStrategyFactory;
    }

    @Override
    public OpnsenseOsUpdateStrategy createOpnsenseOsUpdateStrategy(DeviceUpdate update) {
        // The argument order must match the strategy constructor, where connectionAddressService
        // comes right after sshService; the three ints share a type, so swapping them would still
        // compile and mix up the timing values.
        return new OpnsenseOsUpdateStrategy(update, minutesForRebootCheck, minutesForMajorUpgradeCheck, updateTimeoutInSeconds, sshService, connectionAddressService,
                deviceTaskService, logService, deviceContactService, datastore, taskFactory, versionAndUpdatesCheckStrategyFactory);
    }

    @Override
    public PfSenseOsUpdateStrategy createPfSenseOsUpdateStrategy(DeviceUpdate update) {
        // Passes the same argument list as the other create method.
        return new PfSenseOsUpdateStrategy(update, minutesForRebootCheck, minutesForMajorUpgradeCheck, updateTimeoutInSeconds, sshService, connectionAddressService,
                deviceTaskService, logService, deviceContactService, datastore, taskFactory, versionAndUpdatesCheckStrategyFactory);
    }

}
