/*
 * Runs a periodic background beat that turns pending work on managed devices into queued tasks. At
 * start-up it recovers work left unfinished: update and alias-update records, devices awaiting
 * deletion, and scheduled actions missed since the recorded moment. After that, every beat asks
 * the device, update and alias services what needs doing and hands each item to the task service
 * through the task factory. That hand-off only enqueues when no equal task is already queued. The
 * only state kept between beats is the end of the last scheduled-actions window, which start-up
 * seeds and each beat advances.
 */
package com.selleza.services;

import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.tasks.TaskFactory;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.time.Instant;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduling comes from Guava's AbstractScheduledService, which calls startUp once before any
 * runOneIteration call and then runs iterations on the schedule that scheduler() returns.
 */
public class BeatServiceImpl extends AbstractScheduledService implements BeatService {

    private static final Logger logger = LoggerFactory.getLogger(BeatServiceImpl.class);

    private final DeviceService deviceService;

    private final DeviceUpdateService deviceUpdateService;

    private final DeviceTaskService taskService;

    private final SettingsService settingsService;

    private final ScheduledActionsService scheduledActionsService;

    private final AliasesService aliasesService;

    private final TaskFactory taskFactory;

    /**
     * Delay before the first beat, in seconds, handed to scheduler().
     */
    private final long startAfterSeconds;

    /**
     * Period between beat starts, in seconds; the schedule is fixed-rate, so it is measured start
     * to start.
     */
    private final long runEverySeconds;

    /**
     * End of the last time window passed to scheduleActions; startUp sets it, and from then on
     * only addScheduledActions advances it.
     */
    private Instant lastScheduleMargin;

    @Inject
    public BeatServiceImpl(DeviceService deviceService, DeviceUpdateService deviceUpdateService,
                           DeviceTaskService taskService, SettingsService settingsService,
                           ScheduledActionsService scheduledActionsService, AliasesService aliasesService, TaskFactory taskFactory,
                           @Named("beatStartAfterSeconds") long startAfterSeconds,
                           @Named("beatEverySeconds") long runEverySeconds) {
        this.deviceService = deviceService;
        this.deviceUpdateService = deviceUpdateService;
        this.taskService = taskService;
        this.settingsService = settingsService;
        this.scheduledActionsService = scheduledActionsService;
        this.aliasesService = aliasesService;
        this.taskFactory = taskFactory;
        this.startAfterSeconds = startAfterSeconds;
        this.runEverySeconds = runEverySeconds;
    }

    @Override
    protected void runOneIteration() throws Exception {
        // One failing step aborts the remaining steps of this beat, so the order sets which work
        // is skipped; the next beat starts again from status checks.
        try {
            addStatusChecks();
            addConfigsChecks();
            addVersionsChecks();
            addRrdUpdates();

            addScheduledActions();
            addPerformanceChecks();
            handleRequestedUpdates();
            handleRequestedAliasUpdates();
        } catch (Exception e) {
            // Guava stops scheduling a service whose runOneIteration throws, so swallowing here
            // keeps later beats running.
            logger.error("Beat iteration failed, will run again on the next beat.", e);
        }
    }

    private void addConfigsChecks() {
        // Each add* step reads the latest settings on its own, so a settings change during a beat
        // affects only the steps that run after it.
        if (!settingsService.getLatest().getDisabled().isConfigUpdates()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedConfigCheck();
            // A device still needing a check is returned again on the next beat, and
            // putTaskIfNotAlreadyQueued keeps this from stacking duplicate tasks.
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateConfigTask(id)));

        }
    }

    private void addVersionsChecks() {
        if (!settingsService.getLatest().getDisabled().isVersionAndUpdateChecks()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedUpdatesCheck();
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createCheckVersionAndUpdatesTask(id)));
        }
    }

    /**
     * Called only from startUp: REQUESTED updates are started, REBOOTING updates get a result
     * check, and any other unfinished status is marked interrupted rather than resumed.
     */
    private void handleUnfinishedUpdates() {
        Collection<DeviceUpdate> updatesToCheck = deviceUpdateService.getUnfinishedUpdates();
        updatesToCheck.forEach(update -> {
            if (DeviceUpdate.DeviceUpdateStatus.REQUESTED.equals(update.getStatus())) {
                logger.debug("Starting requested update {} for device {}.", update.getId(), update.getDevice().getId());
                taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateSystemTask(update));
            } else if (DeviceUpdate.DeviceUpdateStatus.REBOOTING.equals(update.getStatus())) {
                logger.debug("Starting check of update {} for device {}.", update.getId(), update.getDevice().getId());
                taskService.putTaskIfNotAlreadyQueued(taskFactory.createCheckUpdateResult(update));
            } else {
                // Covers every status except REQUESTED and REBOOTING, including a null status,
                // since equals is called on the constant.
                deviceUpdateService.markInterrupted(update);
            }
        });
    }

    /**
     * Runs every beat, unlike handleUnfinishedUpdates; the debug line records whether the task was
     * enqueued or an equal one was already queued.
     */
    private void handleRequestedUpdates() {
        Collection<DeviceUpdate> requestedUpdates = deviceUpdateService.getRequestedUpdates();
        requestedUpdates.forEach(u -> {
            boolean accepted = taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateSystemTask(u));
            logger.debug("Update {} of device {} got {}accepted to scheduled execution.", u.getId(), u.getDevice().getId(), accepted ? "" : "not ");
        });
    }

    private void handleRequestedAliasUpdates() {
        Collection<AliasUpdate> requestedUpdates = aliasesService.getRequestedUpdates();
        requestedUpdates.forEach(u -> {
            boolean accepted = taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateAliasesTask(u));
            logger.debug("Update {} of aliases for device {} got {}accepted to scheduled execution.", u.getId(), u.getDevice().getId(), accepted ? "" : "not ");
        });
    }

    /**
     * Start-up counterpart for aliases: only REQUESTED updates are restarted, and every other
     * unfinished one is marked interrupted.
     */
    private void handleUnfinishedAliasUpdates() {
        Collection<AliasUpdate> updatesToCheck = aliasesService.getUnfinishedUpdates();
        updatesToCheck.forEach(update -> {
            if (AliasUpdate.AliasUpdateStatus.REQUESTED.equals(update.getStatus())) {
                logger.debug("Starting requested update {} of aliases for device {}.", update.getId(), update.getDevice().getId());
                taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateAliasesTask(update));
            } else {
                aliasesService.markInterrupted(update);
            }
        });
    }

    private void addRrdUpdates() {
        if (!settingsService.getLatest().getDisabled().isRrdUpdates()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedRrdUpdate();
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createRrdUpdateTask(id)));
        }
    }

    private void addStatusChecks() {
        if (!settingsService.getLatest().getDisabled().isStatusChecks()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedStatusCheck();
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createFetchStatusTask(id)));
        }
    }

    private void addPerformanceChecks() {
        if (!settingsService.getLatest().getDisabled().isPerformanceCheck()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedPerformanceCheck();
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createPerformanceCheckTask(id)));
        }
    }

    /**
     * Passes the window from the previous margin to now, then advances the margin, so consecutive
     * beats cover time without gaps. If scheduleActions throws, the margin is not advanced and the
     * next beat schedules again from the same start.
     */
    private void addScheduledActions() {
        Instant newScheduleMargin = Instant.now();
        scheduledActionsService.scheduleActions(lastScheduleMargin, newScheduleMargin);
        lastScheduleMargin = newScheduleMargin;
    }

    /**
     * The parameter shadows the field; startUp passes the moment it just stored, so missed actions
     * are judged against start-up time.
     */
    private void handleMissedScheduledActions(Instant lastScheduleMargin) {
        scheduledActionsService.handleMissedActions(lastScheduleMargin);
    }

    @Override
    protected void startUp() throws Exception {
        // Seeds the margin before any beat, so the first addScheduledActions covers the span from
        // start-up to that beat, for example the first 10 seconds when startAfterSeconds is 10.
        lastScheduleMargin = Instant.now();
        handleUnfinishedUpdates();
        handleDevicesForDeletion();
        handleMissedScheduledActions(lastScheduleMargin);
        handleUnfinishedAliasUpdates();
    }

    private void handleDevicesForDeletion() {
        Collection<Device> devicesForDeletion = deviceService.getDevicesForDeletion();
        devicesForDeletion.forEach(d -> {
            logger.debug("Starting requested deletion for device {}.", d.getId());
            taskService.putTaskIfNotAlreadyQueued(taskFactory.createDeleteDeviceTask(d.getId(), false));
        });
    }

    @Override
    protected Scheduler scheduler() {
        // Fixed rate with initial delay: with startAfterSeconds 10 and runEverySeconds 60, beats
        // start at 10 s, 70 s, 130 s after the service starts.
        return Scheduler.newFixedRateSchedule(startAfterSeconds, runEverySeconds, TimeUnit.SECONDS);
    }

}
