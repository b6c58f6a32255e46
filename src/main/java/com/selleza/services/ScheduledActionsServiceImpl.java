/*
 * Accepts, cancels and runs scheduled device actions stored with Morphia. A create request must
 * name a supported type and come from a caller with device_updates:create permission. One action
 * per found device is then saved under a shared ScheduledActionRequest, and refused devices are
 * reported back. A periodic caller passes a time window to scheduleActions, which starts upgrades
 * or reboots and stores the started request id. It passes a cut-off to handleMissedActions, which
 * marks overdue unprocessed actions as missed, and each state change is saved and written to the
 * log service.
 */
package com.selleza.services;

import com.selleza.exceptions.CannotDeleteException;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.ScheduledActionsCreateRequest;
import com.selleza.services.dto.ScheduledActionsCreateResponse;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceRebootRequest;
import com.selleza.storage.entities.DeviceUpdateRequest;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.ScheduledAction;
import com.selleza.storage.entities.ScheduledActionRequest;
import com.selleza.storage.entities.User;
import com.google.common.collect.ImmutableMap;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.ForbiddenException;

import lombok.NonNull;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledActionsServiceImpl implements ScheduledActionsService {
    private static final Logger logger = LoggerFactory.getLogger(ScheduledActionsServiceImpl.class);
    private final Datastore datastore;
    private final SettingsService settingsService;
    private final UserService userService;
    private final LogService logService;
    private final DeviceUpdateService deviceUpdateService;
    private final DeviceService deviceService;
    /**
     * When true, every device in a create request is reported as refused, though its action is
     * still saved.
     */
    private final boolean periodicTasksDisabled;

    /**
     * Only these types pass validateSupportedActionType, and they are exactly the types
     * scheduleActions starts.
     */
    private static final EnumSet<ScheduledAction.ActionType> SUPPORTED_ACTION_TYPES = EnumSet.of(
        ScheduledAction.ActionType.REBOOT,
        ScheduledAction.ActionType.UPGRADE,
        ScheduledAction.ActionType.UPGRADE_WITH_MAJOR);

    @Inject
    public ScheduledActionsServiceImpl(Datastore datastore,
                                       SettingsService settingsService,
                                       UserService userService,
                                       LogService logService,
                                       DeviceUpdateService deviceUpdateService,
                                       DeviceService deviceService,
                                       @Named("periodicTasksDisabled") boolean periodicTasksDisabled) {
        this.datastore = datastore;
        this.settingsService = settingsService;
        this.userService = userService;
        this.logService = logService;
        this.deviceUpdateService = deviceUpdateService;
        this.deviceService = deviceService;
        this.periodicTasksDisabled = periodicTasksDisabled;
    }

    @Override
    public List<ScheduledAction> getAll() {
        return datastore.find(ScheduledAction.class)
                .iterator()
                .toList();
    }

    /**
     * Returns null when no action has the id; cancel turns that into EntityNotFoundException.
     */
    @Override
    public ScheduledAction getById(UUID id) {
        return datastore.find(ScheduledAction.class)
                .filter(Filters.eq("id", id))
                .first();
    }

    /**
     * The type check runs first, so an unsupported type gives IllegalArgumentException even
     * without permission; nothing is saved until both checks pass.
     */
    @Override
    public ScheduledActionsCreateResponse accept(ScheduledActionsCreateRequest request) {
        validateSupportedActionType(request);
        validateUserCanScheduleUpdates(SecurityUtils.getSubject());

        return addScheduledActions(request);
    }

    @Override
    public void cancel(UUID actionId) {
        ScheduledAction action = getById(actionId);
        if (action == null) {
            throw new EntityNotFoundException("Action does not exist");
        }
        // Only SCHEDULED actions can be cancelled; any other status throws before anything is
        // saved or logged.
        if (action.getStatus() != ScheduledAction.Status.SCHEDULED) {
            throw new CannotDeleteException("Action already processed.");
        }

        action.markCancelled();
        // Saved before logging, so a logging failure still leaves the cancellation stored.
        datastore.save(action);
        logService.addLogEntry(MessageCode.SCHEDULED_ACTION_CANCELED, LogEntry.Severity.INFO, baseLogParams(action));
        logger.info("Scheduled action canceled [{}]", action.getId());
    }

    @Override
    public void scheduleActions(Instant since, Instant to) {
        logger.debug("Scheduling actions between [{}] and [{}]", since, to);
        final List<ScheduledAction> scheduledActions = getScheduledActions(since, to);
        // Read once per call, so a settings change during the loop takes effect only on the next
        // call.
        final boolean systemUpdatesDisabledGlobally = settingsService.getLatest().getDisabled().isSystemUpdates();

        scheduledActions.forEach(sa -> {
            final ScheduledAction.ActionType actionType = sa.getType();
            final boolean isSystemUpgradeActionType = actionType == ScheduledAction.ActionType.UPGRADE ||
                    actionType == ScheduledAction.ActionType.UPGRADE_WITH_MAJOR;

            // Upgrade types are skipped while system updates are disabled globally; reboots ignore
            // this flag.
            if (isSystemUpgradeActionType) {
                if (systemUpdatesDisabledGlobally) {
                    sa.markSkipped(ScheduledAction.SkipReason.ACTION_DISABLED_GLOBALLY);
                    logActionSkipped(sa);
                    logger.info("Marked scheduled action as SKIPPED [{}].", sa.getId());
                    datastore.save(sa);
                    return;
                }
                // If starting throws, the exception leaves forEach and the remaining actions in
                // the list are not handled in this call.
                DeviceUpdateRequest request = deviceUpdateService.startUpdateFromScheduledAction(sa);
                sa.markStarted(request.getId());
                logActionTriggered(sa, request.getId());
                logger.info("Started scheduled action [{}].", sa.getId());
                datastore.save(sa);
            } else if (actionType == ScheduledAction.ActionType.REBOOT) {
                DeviceRebootRequest request = deviceService.startRebootFromScheduledAction(sa);
                sa.markStarted(request.getId());
                logActionTriggered(sa, request.getId());
                logger.info("Started scheduled action [{}].", sa.getId());
                datastore.save(sa);
            }
        });
    }

    /**
     * Selects unprocessed actions due at or before until, with no lower bound; each is saved
     * before its WARN log entry is written.
     */
    @Override
    public void handleMissedActions(Instant until) {
        logger.debug("Marking scheduled actions as missed before [{}]", until);
        final List<ScheduledAction> missedActions = getMissedActions(until);

        missedActions.forEach(sa -> {
            sa.markMissed();
            datastore.save(sa);
            logService.addLogEntry(MessageCode.SCHEDULED_ACTION_MISSED, LogEntry.Severity.WARN, baseLogParams(sa));
            logger.info("Marked scheduled action as MISSED [{}].", sa.getId());
        });
    }

    @NonNull
    private List<ScheduledAction> getScheduledActions(Instant since, Instant to) {
        return datastore.find(ScheduledAction.class)
                .filter(Filters.exists("processedAt").not(), Filters.gte("scheduledAt", since), Filters.lte("scheduledAt", to))
                .iterator()
                .toList();
    }

    @NonNull
    private List<ScheduledAction> getMissedActions(Instant until) {
        return datastore.find(ScheduledAction.class)
                .filter(Filters.exists("processedAt").not(), Filters.lte("scheduledAt", until))
                .iterator()
                .toList();
    }

    /**
     * Only found devices count: an unknown id gets neither an action nor a refusal, while refused
     * devices still get a saved action. Example: ids A, B and C where C does not exist and B has
     * system updates disabled give actions for A and B and refusals {B: TASK_DISABLED}. All
     * actions share the request's creation time, and the response carries the request id.
     */
    private ScheduledActionsCreateResponse addScheduledActions(ScheduledActionsCreateRequest request) {
        final List<Device> devices = getDevices(request.getDeviceIds());
        final Map<UUID, ScheduledActionsCreateResponse.RefusalCode> refused = computeRefusals(devices);
        final User createdBy = userService.getCurrentUser();
        final ScheduledActionRequest actionRequest = new ScheduledActionRequest(createdBy);

        devices.forEach(device -> {
            final ScheduledAction sa =
                    new ScheduledAction(request.getStartAt(), request.getActionType(), createdBy, actionRequest.getCreatedAt(), device, actionRequest);
            logService.addLogEntry(MessageCode.SCHEDULED_ACTION_ACCEPTED, LogEntry.Severity.INFO,
                    baseLogParams(sa));
            logger.info("Accepted scheduled action: {}", sa);
            datastore.save(sa);
        });

        return new ScheduledActionsCreateResponse(actionRequest.getId(), refused);
    }

    @NonNull
    private List<Device> getDevices(Set<UUID> deviceIds) {
        return datastore.find(Device.class)
                .filter(Filters.in("id", deviceIds))
                .iterator()
                .toList();
    }

    /**
     * With periodic tasks disabled every device gets PERIODIC_TASKS_DISABLED and its own flag is
     * not checked; otherwise only the true partition is refused, with TASK_DISABLED.
     */
    private Map<UUID, ScheduledActionsCreateResponse.RefusalCode> computeRefusals(List<Device> devices) {
        if (periodicTasksDisabled) {
            return devices.stream()
                    .collect(Collectors.toMap(Device::getId, device -> ScheduledActionsCreateResponse.RefusalCode.PERIODIC_TASKS_DISABLED));
        }

        final Map<Boolean, List<Device>> partitions = devices.stream()
                .collect(deviceHasDisabledSystemUpdates());

        return partitions.getOrDefault(Boolean.TRUE, Collections.emptyList())
                .stream()
                .collect(Collectors.toMap(Device::getId, device -> ScheduledActionsCreateResponse.RefusalCode.TASK_DISABLED));
    }

    private void logActionSkipped(ScheduledAction sa) {
        logService.addLogEntry(MessageCode.SCHEDULED_ACTION_SKIPPED, LogEntry.Severity.WARN, baseLogParams(sa));
    }

    /**
     * Adds startedActionId to the base keys; the builder rejects duplicate keys, and none of the
     * four base keys clashes with it.
     */
    private void logActionTriggered(ScheduledAction sa, UUID startedActionId) {
        logService.addLogEntry(MessageCode.SCHEDULED_ACTION_TRIGGERED, LogEntry.Severity.INFO, ImmutableMap.<String,String>builder()
                .putAll(baseLogParams(sa))
                .put("startedActionId", startedActionId.toString())
                .build());
    }

    /**
     * The four keys every log entry here carries; the device, its id, the creator and its id must
     * be non-null since toString is called on each.
     */
    private Map<String, String> baseLogParams(ScheduledAction sa) {
        return ImmutableMap.of("deviceId", sa.getDevice().getId().toString(),
                "actionId", sa.getId().toString(),
                "actionType", sa.getType().toString(),
                "createdBy", sa.getCreatedBy().getId().toString()
        );
    }

    /**
     * Uses the Shiro subject bound to the current thread, as passed in by accept.
     */
    private void validateUserCanScheduleUpdates(Subject subject) {
        if (!subject.isPermitted("device_updates:create")) {
            throw new ForbiddenException("User not allowed to perform device updates");
        }
    }

    /**
     * A null type is not in the EnumSet, so it is rejected with the same message.
     */
    private void validateSupportedActionType(ScheduledActionsCreateRequest request) {
        final ScheduledAction.ActionType actionType = request.getActionType();
        if (!SUPPORTED_ACTION_TYPES.contains(actionType)) {
            throw new IllegalArgumentException(String.format("Cannot accept scheduled action of type [%s]", actionType));
        }
    }

    /**
     * The disabled object may be null; such a device falls in the false partition and is not
     * refused.
     */
    private Collector<Device, ?, Map<Boolean, List<Device>>> deviceHasDisabledSystemUpdates() {
        return Collectors.partitioningBy(d -> d.getDisabled() != null && d.getDisabled().isSystemUpdates());
    }
}
