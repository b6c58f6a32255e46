/*
 * Periodically closes cached SSH sessions whose address no device uses any more. Each run reads
 * every device's address fields, builds the set of addresses in use and hands it to SshService.
 */
package com.selleza.services;

import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.FlatDevice;
import com.google.common.collect.Streams;
import com.google.common.util.concurrent.AbstractScheduledService;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.MorphiaCursor;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

public class StaleSshSessionsCleaningServiceImpl extends AbstractScheduledService {
    private final SshService sshService;
    private final SettingsService settingsService;
    private final Datastore datastore;
    private final int cleanStaleSshSessionsEveryMinutes;

    @Inject
    public StaleSshSessionsCleaningServiceImpl(SshService sshService, SettingsService settingsService, Datastore datastore,
            @Named("cleanStaleSshConnectionsEveryMinutes") int cleanStaleSshSessionsEveryMinutes) {
        this.sshService = sshService;
        this.settingsService = settingsService;
        this.datastore = datastore;
        this.cleanStaleSshSessionsEveryMinutes = cleanStaleSshSessionsEveryMinutes;
    }

    @Override
    protected void runOneIteration() throws Exception {
        // The projection loads only the two address fields, so other device fields are unset in
        // these objects.
        final MorphiaCursor<FlatDevice> flatDevices = datastore.find(FlatDevice.class)
                .iterator(new FindOptions().projection().include("connectionAddress", "latest.usedConnectionAddress"));

        final Set<ConnectionAddress> usedConnectionAddressesAndPorts = Streams.stream(flatDevices)
                .map(fd -> {
                    ConnectionAddress connectionAddress = fd.getConnectionAddress();

                    // The address last used to reach a device takes precedence over its configured
                    // one; a device without that record counts with its configured address.
                    if (fd.getLatest() != null && fd.getLatest().getUsedConnectionAddress() != null) {
                        connectionAddress = fd.getLatest().getUsedConnectionAddress().getConnectionAddress();
                    }
                    return connectionAddress;
                })
                .collect(Collectors.toSet());

        sshService.closeUnusedSessions(usedConnectionAddressesAndPorts);
    }

    @Override
    protected Scheduler scheduler() {
        // Initial delay and period are both the configured minutes: with 5, runs start at 5, 10
        // and 15 minutes. Under Guava, an exception from runOneIteration fails the service and
        // stops later runs.
        return Scheduler.newFixedRateSchedule(cleanStaleSshSessionsEveryMinutes, cleanStaleSshSessionsEveryMinutes, TimeUnit.MINUTES);
    }
}
