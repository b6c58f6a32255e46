/*
 * Creates system-update records for devices, either in bulk for the logged-in user or for one
 * device from a scheduled action, and answers queries over stored update and update-check records.
 * Both creation paths apply the same checks in order: the global settings switch, the per-device
 * switch, an unfinished update for the device, then whether a connection can be made. Each device
 * that passes the first check gets a DeviceUpdate that is saved as rejected, saved as finished
 * with DEVICE_NOT_REACHABLE, or saved and handed to the device task queue. The bulk path does all
 * its database reads and writes while holding one class-wide lock.
 */
package com.selleza.services;

import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.filters.Filters.in;

import com.selleza.services.dto.DeviceUpdateCreateRequest;
import com.selleza.services.dto.DeviceUpdateCreateResponse;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdateCheck;
import com.selleza.storage.entities.DeviceUpdateRequest;
import com.selleza.storage.entities.ScheduledAction;
import com.selleza.storage.entities.User;
import com.selleza.tasks.TaskFactory;
import com.google.common.collect.Streams;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.Sort;
import dev.morphia.query.MorphiaCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.NonNull;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DeviceUpdateServiceImpl implements DeviceUpdateService {

	private final static Logger logger = LoggerFactory.getLogger(DeviceUpdateServiceImpl.class);
	
	private final Datastore datastore;
	
	private final UserService userService;
	
	private final SettingsService settingsService;
	
	private final DeviceTaskService deviceTaskService;
	
	private final DeviceLatestService latestService;
	
	private final DeviceGroupService deviceGroupService;
	
	private final TaskFactory taskFactory;
	
	/**
	 * Static, so it is shared by every instance. createUpdates holds it around its in-progress
	 * lookup and its saves, so a second bulk request in this JVM runs its unfinished-update check
	 * only after the first has saved its records.
	 */
	private final static Object lock = new Object();
	
	@Inject
	public DeviceUpdateServiceImpl(
			Datastore datastore,
			UserService userService,
			SettingsService settingsService,
			DeviceTaskService deviceTaskService,
			DeviceLatestService latestService,
			DeviceGroupService deviceGroupService,
			TaskFactory taskFactory) {
		super();
		this.datastore = datastore;
		this.userService = userService;
		this.settingsService = settingsService;
		this.deviceTaskService = deviceTaskService;
		this.latestService = latestService;
		this.deviceGroupService = deviceGroupService;
		this.taskFactory = taskFactory;
	}

	@Override
	public DeviceUpdateCreateResponse createUpdates(DeviceUpdateCreateRequest dto) {
		// When disabled globally, nothing is saved and the response carries a null request id and
		// null maps rather than empty ones.
		final boolean systemUpdatesDisabled = settingsService.getLatest().getDisabled().isSystemUpdates();
		if (systemUpdatesDisabled) {
			logger.info("Skipping device updates because disabled globally. Devices {}.", dto.getDeviceIds());
			return new DeviceUpdateCreateResponse(null, null, null);
		}
		Subject subject = SecurityUtils.getSubject();

		// Needs an authenticated subject, because the principal's string form is looked up as a
		// login. The user found here is recorded on every DeviceUpdate this call creates.
		User currentUser = userService.getByLogin(subject.getPrincipal().toString());
		List<Device> rejectedBecauseInProgress = new ArrayList<>();
		
		Map<UUID, UUID> accepted = new HashMap<>();
		Map<UUID, UUID> rejected = new HashMap<>();
		
		// A single request object is shared by every DeviceUpdate built below, and its id is what
		// the response returns for grouping them.
		DeviceUpdateRequest request = new DeviceUpdateRequest(currentUser);
		
		synchronized (lock) {
			// Only ids that match a stored device come back, so an unknown id ends up in neither
			// the accepted map nor the rejected map.
			MorphiaCursor<Device> devices = datastore.find(Device.class).filter(in("id", dto.getDeviceIds())).iterator();
			// The true side holds devices whose disabled flags block system updates. A device with
			// a null disabled object counts as enabled.
			Map<Boolean, List<Device>> partitions = Streams.stream(devices).collect(
					Collectors.partitioningBy(d -> d.getDisabled() != null && d.getDisabled().isSystemUpdates()));

			List<Device> rejectedBecauseDisabled = new ArrayList<>(partitions.get(true));
			// This list is narrowed in place below, and whatever remains is what gets queued.
			List<Device> candidates = partitions.get(false);
			
			// Matches unfinished updates (null finishedAt) for the remaining devices. If a device
			// has two unfinished updates, it is added to the in-progress list twice, so two
			// rejected records are saved and the rejected map keeps the id of the second.
			List<DeviceUpdate> updatesInProgressForRequested = datastore.find(DeviceUpdate.class).filter(in("device", candidates), eq("finishedAt", null)).iterator().toList();
			updatesInProgressForRequested.forEach(u -> {
				candidates.remove(u.getDevice());
				rejectedBecauseInProgress.add(u.getDevice());
			});
			
			// Both rejection groups write into the same rejected map, keyed by device id and
			// pointing at the new rejected record's id.
			List<DeviceUpdate> updatesRejectedBecauseDisabled = rejectedBecauseDisabled.stream().map(d -> new DeviceUpdate(currentUser, d, request, dto.getAllowMajorUpgrades())).collect(Collectors.toList());
			updatesRejectedBecauseDisabled.forEach(du -> {
				du.markRejectedWithOutput("System updates disabled for this device\n");					
				datastore.save(du);
				rejected.put(du.getDevice().getId(), du.getId());
			});
			
			List<DeviceUpdate> updatesRejectedBecauseInProgress = rejectedBecauseInProgress.stream().map(d -> new DeviceUpdate(currentUser, d, request, dto.getAllowMajorUpgrades())).collect(Collectors.toList());
			updatesRejectedBecauseInProgress.forEach(du -> {
				du.markRejectedWithOutput("There is an unfinished update for this device\n");
				datastore.save(du);
				rejected.put(du.getDevice().getId(), du.getId());
			});
			
			// Every device left here goes into the accepted map, even one whose record ends up
			// DEVICE_NOT_REACHABLE. For example, with ids A (disabled), B (update still running)
			// and C (unreachable), rejected gets A and B, and accepted gets only C, whose record
			// is finished as not reachable.
			List<DeviceUpdate> updates = candidates.stream().map(d -> new DeviceUpdate(currentUser, d, request, dto.getAllowMajorUpgrades())).collect(Collectors.toList());
			updates.forEach(du -> {
				if (!latestService.canEstablishConnection(du.getDevice().getId())) {
					du.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.DEVICE_NOT_REACHABLE);
					datastore.save(du);
				} else {	
					// The record is saved before the task is built from it. It is saved a second
					// time only when the task service refuses the task, so that the final status
					// is stored.
					datastore.save(du);
					if (!deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateSystemTask(du))) {
						du.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.DEVICE_NOT_REACHABLE);
						datastore.save(du);
					} 
				}
				accepted.put(du.getDevice().getId(), du.getId());
			});
		}
		
		return new DeviceUpdateCreateResponse(request.getId(), accepted, rejected);

	}

	@Override
	public Collection<DeviceUpdate> getUnfinishedUpdates() {
		// Not limited to the current user's devices, unlike get and getAll.
		return datastore.find(DeviceUpdate.class).filter(eq("finishedAt", null)).iterator().toList();
	}
	
	@Override
	public Collection<DeviceUpdate> getRequestedUpdates() {
		return datastore.find(DeviceUpdate.class).filter(eq("status", DeviceUpdate.DeviceUpdateStatus.REQUESTED)).iterator().toList();	
	}
	

	@Override
	public boolean deviceHasUnfinishedUpdate(UUID deviceId) {
		// Matches the device by its id, and only counts whether at least one unfinished record
		// exists.
		return datastore.find(DeviceUpdate.class).filter(eq("finishedAt", null), eq("device", deviceId)).count() > 0;
	}

	@Override
	public DeviceUpdate get(UUID id) {
		Query<DeviceUpdate> deviceUpdates = datastore.find(DeviceUpdate.class);
		// Restricts the query to devices the current user may see, so an id that belongs to
		// another user's device yields null from first().
		deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(deviceUpdates, "device");
		return deviceUpdates.filter(eq("id", id)).first();
	}

	@Override
	public List<DeviceUpdate> getAll() {
		Query<DeviceUpdate> deviceUpdates = datastore.find(DeviceUpdate.class);
		deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(deviceUpdates, "device");
		// Sorted newest first by createdAt, after the same per-user device filter used in get.
		return deviceUpdates.iterator(new FindOptions().sort(Sort.descending("createdAt"))).toList();
	}

	@Override
	public List<DeviceUpdateCheck> getUpdateChecksForDevice(UUID id) {
		return datastore.find(DeviceUpdateCheck.class).filter(eq("device", id)).iterator(new FindOptions().sort(Sort.descending("createdAt"))).toList();
	}

	@Override
	public DeviceUpdateCheck getLatestUpdateCheckForDevice(UUID id) {
		// Returns the newest check for the device, or null when the device has none.
		return datastore.find(DeviceUpdateCheck.class).filter(eq("device", id)).first(new FindOptions().sort(Sort.descending("createdAt")));
	}

	@Override
	public boolean requestUpdateCheckForDevice(UUID id) {
		// Returns the task service's answer on whether the check task was queued.
		return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createCheckVersionAndUpdatesTask(id));
	}
	
	@Override
	public List<DeviceUpdate> getUpdatesForDevice(UUID id) {
		return datastore.find(DeviceUpdate.class).filter(eq("device", id)).iterator(new FindOptions().sort(Sort.descending("createdAt"))).toList();
	}

	@Override
	public void markInterrupted(DeviceUpdate update) {
		logger.warn("Marking as interrupted update {} for device {}.", update.getId(), update.getDevice().getId());
		// Saved right away, so the interrupted status is stored even when the caller does nothing
		// more.
		update.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.INTERRUPTED);
		datastore.save(update);
	}

	/**
	 * Applies the same checks as createUpdates, but to one device and without taking the lock.
	 * Unlike the bulk path, a global disable here still saves a rejected record. The request is
	 * returned whatever the outcome.
	 */
	@Override
	public DeviceUpdateRequest startUpdateFromScheduledAction(ScheduledAction sa) {
		DeviceUpdateRequest request = new DeviceUpdateRequest(sa.getCreatedBy());
		
		final boolean systemUpdatesDisabledGlobally = settingsService.getLatest().getDisabled().isSystemUpdates();
		@NonNull Device d = sa.getDevice();
		
		// Major upgrades are allowed only when the action type is UPGRADE_WITH_MAJOR.
		DeviceUpdate du = new DeviceUpdate(sa.getCreatedBy(), d, request, sa.getType() == ScheduledAction.ActionType.UPGRADE_WITH_MAJOR);
		if (systemUpdatesDisabledGlobally) {
			du.markRejectedWithOutput("System updates disabled globally\n");
			datastore.save(du);
		} else if (d.getDisabled()!= null && d.getDisabled().isSystemUpdates()) {
			du.markRejectedWithOutput("System updates disabled for this device\n");					
			datastore.save(du);
		} else if (deviceHasUnfinishedUpdate(d.getId())) {
			du.markRejectedWithOutput("There is an unfinished update for this device\n");
			datastore.save(du);
		} else if (!latestService.canEstablishConnection(d.getId())) {
			du.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.DEVICE_NOT_REACHABLE);
			datastore.save(du);
		} else {	
			datastore.save(du);
			if (!deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateSystemTask(du))) {
				du.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.DEVICE_NOT_REACHABLE);
				datastore.save(du);
			} 
		}
		return request;
	}

	

}
