/*
 * Runs every minute to move devices that are using a non-primary connection address back to their
 * first address. It picks devices that have been on a non-primary address for longer than the
 * configured number of minutes. It skips any device whose configured address had an SSH device
 * error logged within that same window. For each remaining device it runs date over a non-cached
 * SSH session, using the device's own SSH config or the latest default. If the probe succeeds, it
 * asks the connection address service to jump to the first address.
 */
package com.selleza.services;

import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.filters.Filters.gte;
import static dev.morphia.query.filters.Filters.lt;

import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.FlatDevice;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.SshConfig;
import com.google.common.util.concurrent.AbstractScheduledService;

import dev.morphia.Datastore;
import dev.morphia.query.Query;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

public class GoingBackToMainConnectionAddressServiceImpl extends AbstractScheduledService {

	private final SshService sshService;
	
	private final SettingsService settingsService;
	
	private final ConnectionAddressService connectionAddressService;
	
	private final Datastore datastore;
	
	
	private final int tryGoingBackToMainConnectionAddressEveryMinutes;
	

	@Inject
	public GoingBackToMainConnectionAddressServiceImpl(SshService sshService, SettingsService settingsService,
			ConnectionAddressService connectionAddressService, Datastore datastore,
			@Named("tryGoingBackToMainConnectionAddressEveryMinutes") int tryGoingBackToMainConnectionAddressEveryMinutes) {
		super();
		this.sshService = sshService;
		this.settingsService = settingsService;
		this.connectionAddressService = connectionAddressService;
		this.datastore = datastore;
		this.tryGoingBackToMainConnectionAddressEveryMinutes = tryGoingBackToMainConnectionAddressEveryMinutes;
	}

	@Override
	protected void runOneIteration() throws Exception {
		SshConfig latestDefaultSshConfig = settingsService.getLatest().getSshConfig();
		// Serves both as the minimum time on the backup address and as the error look-back window.
		// With 15 minutes at 12:00, a device on backup since 11:40 qualifies, unless an error was
		// logged for its address at or after 11:45.
		Instant timepointBefore = Instant.now().minus(Duration.ofMinutes(tryGoingBackToMainConnectionAddressEveryMinutes));
		Query<FlatDevice> query = datastore.find(FlatDevice.class).filter(
				eq("latest.usedConnectionAddress.primary", false), 
				lt("latest.usedConnectionAddress.since", timepointBefore)
		);
		List<FlatDevice> flatDevicesOnBackupLink = query.iterator().toList();
		
		flatDevicesOnBackupLink.forEach(fd -> {
			// skip devices whose primary address had an SSH error logged within the period
			LogEntry attemptToReconnectPrimaryLinkInForbiddenPeriod = datastore.find(LogEntry.class).filter(
				eq("code", MessageCode.SSH_DEVICE_ERROR_OCCURRED),
				gte("createdAt", timepointBefore),
				eq("params.connectionAddress", fd.getConnectionAddress().getAddress()),
				eq("params.port", String.valueOf(fd.getConnectionAddress().getPort()))
				).first();
			
			if (attemptToReconnectPrimaryLinkInForbiddenPeriod == null) {
				// Probes the address returned by getConnectionAddress, the same one the log lookup
				// matched, rather than the address currently in use.
				SshConnectionInfo ci = new SshConnectionInfo(fd.getConnectionAddress(), fd.getSshConfig()!= null ? fd.getSshConfig() : latestDefaultSshConfig, fd.getId(), false,
						fd.usesConnectionAgent());
				SshCallResult callResult = sshService.runCommandInNonCachedSession(ci, "date");
				// Success needs exit code 0, empty stderr and some stdout. Any other result leaves
				// the device where it is, and it is tried again on a later run.
				if (callResult.getCode() == 0 && StringUtils.isEmpty(callResult.getError()) && StringUtils.isNotEmpty(callResult.getOutput())) {
					connectionAddressService.jumpToFirstAddress(fd.getLatest().getDevice());
				} 
			}
		});
	}


	@Override
	protected Scheduler scheduler() {
		// The first run comes one minute after start, and later runs follow at a fixed one-minute
		// rate.
		return Scheduler.newFixedRateSchedule(1, 1, TimeUnit.MINUTES);
	}

}
