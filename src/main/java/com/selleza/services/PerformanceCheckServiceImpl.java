/*
 * Runs on-demand performance checks on devices over SSH and, as a Guava scheduled service, prunes
 * old check records. doPerformanceCheck loads the device, resolves its SSH connection info and
 * reads the latest settings. It pre-fills a builder with the device and the current check interval
 * and lets SshService complete and return the check. The check is then saved, and the device's
 * latest record is updated under "performanceCheck". Independently, every 10 minutes the scheduled
 * loop deletes checks older than the keepFor setting.
 */
package com.selleza.services;

import com.selleza.services.dto.RichOsVersion;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.PerformanceCheck;
import com.selleza.storage.entities.PerformanceCheckSettings;
import com.selleza.storage.entities.Settings;
import com.google.common.util.concurrent.AbstractScheduledService;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.filters.Filters;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class PerformanceCheckServiceImpl extends AbstractScheduledService implements PerformanceCheckService {
    private final SettingsService settingsService;
    private final SshService sshService;
    private final DeviceLatestService latestService;
    private final ConnectionAddressService connectionAddressService;
    private final Datastore datastore;

    @Inject
    public PerformanceCheckServiceImpl(SettingsService settingsService, SshService sshService, DeviceLatestService latestService, ConnectionAddressService connectionAddressService, Datastore datastore) {
        this.settingsService = settingsService;
        this.sshService = sshService;
        this.latestService = latestService;
        this.connectionAddressService = connectionAddressService;
        this.datastore = datastore;
    }

    @Override
    public void doPerformanceCheck(UUID deviceId) {
        Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
        SshConnectionInfo connectionInfo = connectionAddressService.getConnectionInfo(device);

        Settings latestSettings = settingsService.getLatest();
        PerformanceCheckSettings performanceCheckSettings = latestSettings.getPerformanceCheckSettings();


        PerformanceCheck.PerformanceCheckBuilder checkBuilder = PerformanceCheck.builder()
                .device(device);
        // Stores the interval in effect when the check ran, so later settings changes do not alter
        // existing records.
        checkBuilder.currentInterval(latestSettings.getIntervals().getPerformanceCheck());

        PerformanceCheck performanceCheck = sshService.runPerformanceCheck(connectionInfo, checkBuilder, performanceCheckSettings,
                device.getOs(), RichOsVersion.apply(device.getOsVersion()));

        // The check is saved before the latest record is updated under the "performanceCheck"
        // field.
        datastore.save(performanceCheck);
        latestService.updateLatest(deviceId, null, "performanceCheck");
    }

    @Override
    protected void runOneIteration() throws Exception {
        PerformanceCheckSettings settings = settingsService.getLatest().getPerformanceCheckSettings();
        // Settings are reread on every run, so a keepFor change applies from the next iteration.
        // Checks created exactly at the cutoff are kept.
        datastore.find(PerformanceCheck.class)
                .filter(Filters.lt("createdAt", Instant.now().minus(settings.getKeepFor())))
                .delete(new DeleteOptions().multi(true));
    }

    @Override
    protected Scheduler scheduler() {
        // The first prune comes 10 minutes after start, then one every 10 minutes.
        return Scheduler.newFixedRateSchedule(10, 10, TimeUnit.MINUTES);
    }

}
