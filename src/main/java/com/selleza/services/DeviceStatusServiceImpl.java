/*
 * Keeps one stored Status per device in the Morphia datastore and replaces it on each update,
 * recording a "statusCheck" in the latest service. When the stored "boottime" parameter differs
 * from the incoming one, it queues a version-and-updates check one minute later through the device
 * task service. Listing all statuses is limited by the device group service to the current user's
 * devices. checkForDevice only enqueues a fetch-status task and returns whether the queue accepted
 * it.
 */
package com.selleza.services;

import com.selleza.storage.entities.Status;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceStatusServiceImpl implements DeviceStatusService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceStatusServiceImpl.class);

    private final DeviceLatestService latestService;
    private final DeviceTaskService deviceTaskService;
    private final DeviceGroupService deviceGroupService;
    private final Datastore datastore;
    private final TaskFactory taskFactory;

    @Inject
    public DeviceStatusServiceImpl(DeviceLatestService latestService, DeviceTaskService deviceTaskService,
                                   DeviceGroupService deviceGroupService, Datastore datastore, TaskFactory taskFactory) {
        this.latestService = latestService;
        this.deviceTaskService = deviceTaskService;
        this.deviceGroupService = deviceGroupService;
        this.datastore = datastore;
        this.taskFactory = taskFactory;
    }

    @Override
    public void updateStatus(UUID deviceId, Status devStatus) {
        // The old status is read before it is deleted so its boottime can still be compared after
        // the new one is saved.
        Status previousStatus = getForDevice(deviceId);
        if (previousStatus != null) {
            datastore.delete(previousStatus);
        }
        datastore.save(devStatus);
        latestService.updateLatest(deviceId, null, "statusCheck");
        logger.debug("Updated status for device {}.", deviceId);

        // Nothing is scheduled when there was no earlier status or it had no boottime. For
        // example, "100" followed by "250" schedules a check, and "100" followed by a missing
        // boottime also schedules one, because equals(null) is false.
        if (previousStatus != null && previousStatus.getParams().get("boottime") != null &&
                !previousStatus.getParams().get("boottime").equals(devStatus.getParams().get("boottime"))) {
            // Boottime changed so most probably device was rebooted, set fetch version & updates one minute from now
            logger.info("Detected boottime change for device {}, scheduling version check.", deviceId);
            deviceTaskService.tryPutDelayedTask(taskFactory.createCheckVersionAndUpdatesTask(deviceId), 1, TimeUnit.MINUTES);
        }
    }

    @Override
    public List<Status> getForAll() {
        Query<Status> query = datastore.find(Status.class);
        // Applies the current user's device limit to the "device" field of the status documents.
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        return query.iterator().toList();
    }

    @Override
    public Status getForDevice(UUID deviceId) {
        // first() yields a single match, or null when the device has no stored status.
        return datastore.find(Status.class).filter(Filters.eq("device", deviceId)).first();
    }

    @Override
    public boolean checkForDevice(UUID deviceId) {
        // In DeviceTaskServiceImpl, false means the task was refused: an equal task is already
        // queued, anti-lockout is active, or an unfinished update is running.
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createFetchStatusTask(deviceId));
    }
}
