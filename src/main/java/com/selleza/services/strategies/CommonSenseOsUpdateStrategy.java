/*
 * Runs an operating-system update on a device over SSH and later confirms it by reading the
 * device's version again. updateOs marks the update started, asks the device's version-check
 * strategy whether updates exist, and then runs the subclass's command on a separate thread,
 * streaming its output through a pipe into the DeviceUpdate. On success it marks the device
 * rebooting and queues a delayed check task; checkUpdate then compares versions, or keeps
 * rescheduling itself until the reboot deadline passes. All methods share the one DeviceUpdate,
 * and it is saved to the datastore after each status change.
 */
package com.selleza.services.strategies;

import com.selleza.exceptions.ConnectivityException;
import com.selleza.exceptions.SshCommandTakingTooLongException;
import com.selleza.exceptions.SshException;
import com.selleza.exceptions.SshSessionDisconnectedException;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceContactService;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.LogService;
import com.selleza.services.SshService;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.tasks.TaskFactory;
import com.google.common.collect.ImmutableMap;

import dev.morphia.Datastore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the update command and may widen what counts as success; the whole update
 * flow stays here.
 */
abstract class CommonSenseOsUpdateStrategy implements OsUpdateStrategy {

    private static final Logger logger = LoggerFactory.getLogger(CommonSenseOsUpdateStrategy.class);

    protected final DeviceUpdate update;

    /**
     * How long after the reboot a failed check is retried before the device is declared
     * unreachable. The major-upgrade interval replaces it when the update was flagged major.
     */
    private final Duration intervalForRebootCheck;
    private final Duration intervalForMajorUpgradeCheck;
    /**
     * Passed to sshService.runCommand as the limit for the remote update command.
     */
    private final int updateTimeoutInSeconds;

    private final SshService sshService;
    private final DeviceTaskService deviceTaskService;
    private final LogService logService;
    private final DeviceContactService deviceContactService;
    private final Datastore datastore;
    private final TaskFactory taskFactory;
    private final ConnectionAddressService connectionAddressService;
    private final VersionAndUpdatesCheckStrategyFactory versionAndUpdatesCheckStrategyFactory;

    CommonSenseOsUpdateStrategy(DeviceUpdate update,
                                int minutesForRebootCheck,
                                int minutesForMajorUpgradeCheck,
                                int updateTimeoutInSeconds,
                                SshService sshService,
                                DeviceTaskService deviceTaskService,
                                LogService logService,
                                ConnectionAddressService connectionAddressService,
                                DeviceContactService deviceContactService,
                                Datastore datastore,
                                TaskFactory taskFactory,
                                VersionAndUpdatesCheckStrategyFactory versionAndUpdatesCheckStrategyFactory) {
        this.update = update;
        this.sshService = sshService;
        this.deviceTaskService = deviceTaskService;
        this.logService = logService;
        this.deviceContactService = deviceContactService;
        this.datastore = datastore;
        this.taskFactory = taskFactory;
        intervalForRebootCheck = Duration.ofMinutes(minutesForRebootCheck);
        intervalForMajorUpgradeCheck = Duration.ofMinutes(minutesForMajorUpgradeCheck);
        this.updateTimeoutInSeconds = updateTimeoutInSeconds;
        this.connectionAddressService = connectionAddressService;
        this.versionAndUpdatesCheckStrategyFactory = versionAndUpdatesCheckStrategyFactory;
    }

    /**
     * Blocks the calling thread until the writer side of the pipe closes and read returns -1. Each
     * chunk is appended to the update and saved, so the stored output grows while the command
     * runs. The future is returned only after the output has ended.
     */
    private Future<Integer> runUpdateCommandAndKeepUpdatingOutput(final String updateCommand) throws IOException {
        final PipedOutputStream out = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream();
        // Both ends are connected before the writer thread starts, because writing to an
        // unconnected piped stream throws an IOException.
        in.connect(out);

        final Future<Integer> future = runUpdateCommandInSeparateThread(updateCommand, out);
        try (final InputStreamReader isr = new InputStreamReader(in)) {
            char[] buffer = new char[1024];
            var read = 0;
            while ((read = isr.read(buffer, 0, buffer.length)) >= 0) {
                var lastChunk = String.valueOf(buffer, 0, read);
                update.append(lastChunk);
                logger.debug("Update {}: {}", update.getId(), lastChunk);
                datastore.save(update);
            }
        }
        return future;
    }

    private Future<Integer> runUpdateCommandInSeparateThread(final String updateCommand, final PipedOutputStream out) {
        // A new single-thread executor is created for each update and is shut down once the
        // command is submitted, so its thread ends when the command finishes.
        final ExecutorService es = Executors.newSingleThreadExecutor();
        // The lambda returns runCommand's Integer, so it is a Callable. Any exception it throws
        // reaches updateOs from future.get wrapped in an ExecutionException.
        final Future<Integer> future = es.submit(() ->
                sshService.runCommand(connectionAddressService.getConnectionInfo(update.getDevice()), updateCommand, out, null, updateTimeoutInSeconds));
        es.shutdown();
        return future;
    }

    /**
     * Used for a command that finished with an unaccepted result code, not for exceptions; nothing
     * is appended to the stored output here.
     */
    private void markFailed(int updateCommandResult) {
        update.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.FAILED);
        logger.warn("Update {}: update result unexpected: {}.", update.getId(), updateCommandResult);
        datastore.save(update);
    }

    /**
     * The first result check runs about one minute later, which gives the device time to start
     * rebooting.
     */
    private void markRebootingAndAddCheckTask() {
        update.markRebooting();
        deviceTaskService.tryPutDelayedTask(taskFactory.createCheckUpdateResult(update), 1, TimeUnit.MINUTES);
        logger.info("Update {}: rebooting device.", update.getId());
        datastore.save(update);
    }

    /**
     * An ExecutionException whose cause is an SshException is replaced by that cause, so the two
     * instanceof checks below can match it. Any other exception keeps only the generic message.
     * The leading blank lines set the message apart from the streamed command output it is
     * appended to.
     */
    private void markAsFailed(DeviceUpdate update, Datastore datastore, Throwable e) {
        String message = String.format("\n\nCannot perform update [%s]. Marking as failed.", update.getId());
        if (e.getCause() instanceof SshException) {
            e = e.getCause();
        }
        if (e instanceof SshCommandTakingTooLongException) {
            message = message + "\nThe update process took to long.";
        } else if (e instanceof SshSessionDisconnectedException) {
            message = message + "\nThe connection has been interrupted.";
        }
        logger.error(message, e);
        update.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.FAILED);
        update.appendLineToOutput(message);
        datastore.save(update);
    }

    private void markAsUpdating() {
        update.setStatus(DeviceUpdate.DeviceUpdateStatus.UPDATING);
        datastore.save(update);
    }

    /**
     * The version before the update is recorded in every branch, and checkUpdate later compares
     * against it. Only TRUE and TRUE_MAJOR let the update go ahead. Every other outcome finishes
     * the update here with a matching status and returns false.
     */
    private boolean checkUpdatesAvailableAndSetBeforeVersion() {
        VersionAndUpdatesCheckResult checkResult = update.getDevice().
                getVersionCheckStrategy(versionAndUpdatesCheckStrategyFactory, false).checkVersionAndUpdates();
        update.setVersionBeforeUpdate(checkResult.getCurrentVersion());
        VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable = checkResult.getUpdatesAvailable();
        if (updatesAvailable == VersionAndUpdatesCheckResult.UpdatesAvailable.TRUE
        || updatesAvailable == VersionAndUpdatesCheckResult.UpdatesAvailable.TRUE_MAJOR) {
            // The major flag makes timeForUpdateCheckHasPassed use the major-upgrade interval
            // instead of the reboot interval.
            if (updatesAvailable == VersionAndUpdatesCheckResult.UpdatesAvailable.TRUE_MAJOR) {
                logger.info("Major upgrade detected for device {} with ID {}.",
                        update.getDevice().getId(), update.getId());
                update.markAsMajor();
            }
            return true;
        } else { // consider false && error the same way
            DeviceUpdate.DeviceUpdateStatus status = null;
            String logMessage = null;
            if (updatesAvailable == VersionAndUpdatesCheckResult.UpdatesAvailable.FALSE) {
                status = DeviceUpdate.DeviceUpdateStatus.UP_TO_DATE;
                logMessage = "No updates detected for device {} despite requested update {}.";
            } else if (updatesAvailable == VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SSH) {
                status = DeviceUpdate.DeviceUpdateStatus.DEVICE_NOT_REACHABLE;
                logMessage = "Cannot contact device {} so not possible to run update {}.";
            } else if (updatesAvailable == VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SERVER) {
                status = DeviceUpdate.DeviceUpdateStatus.SERVER_NOT_REACHABLE;
                logMessage = "Device {} cannot contact repository, so not possible to run update {}.";
            } else if (updatesAvailable == VersionAndUpdatesCheckResult.UpdatesAvailable.VERSION_NOT_SUPPORTED) {
                status = DeviceUpdate.DeviceUpdateStatus.VERSION_NOT_SUPPORTED;
                logMessage = "Device {} cannot be updated {}, version not supported";
                update.appendLineToOutput("Updates not supported for this version. Update device manually.");
            }
            update.markFinishedWithStatus(status);
            logger.info(logMessage, update.getDevice().getId(), update.getId());
            datastore.save(update);
            return false;
        }
    }

    /**
     * The CHECKING_UPDATES status is saved before the slow availability check, so the record shows
     * progress while that check runs.
     */
    private void startUpdate(DeviceUpdate update, Datastore datastore) {
        logger.info("Starting OS update for device {} with ID {}.", update.getDevice().getId(), update.getId());
        update.markStarted();
        update.setStatus(DeviceUpdate.DeviceUpdateStatus.CHECKING_UPDATES);
        datastore.save(update);
        logService.addLogEntry(MessageCode.UPDATE_STARTED, LogEntry.Severity.WARN,
                createUpdateParamsForLog());
    }

    /**
     * Each failed check queues one new delayed task, so checks repeat about once a minute until
     * handleCheckFailure's deadline passes.
     */
    private void scheduleAnotherCheck() {
        logger.debug("Update check failed for update {}, but there is still time to wait.", update.getId());
        deviceTaskService.tryPutDelayedTask(taskFactory.createCheckUpdateResult(update), 1, TimeUnit.MINUTES);
    }

    private void markDeviceNotReachable() {
        update.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.DEVICE_NOT_REACHABLE);
        datastore.save(update);
        logger.warn("Could not confirm the success of update {}. Manual check needed.", update.getId());
        logService.addLogEntry(MessageCode.UPDATE_DEVICE_NOT_REACHABLE, LogEntry.Severity.ERROR,
                createUpdateParamsForLog());
    }

    /**
     * The fresh check result is passed on, so the device's stored version information can follow
     * the new version.
     */
    private void markUpdateSuccessful(VersionAndUpdatesCheckResult checkResult) {
        update.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.SUCCESSFUL);
        logger.info("Confirmed successful update {}.", update.getId());
        datastore.save(update);
        logService.addLogEntry(MessageCode.UPDATE_SUCCESSFUL, LogEntry.Severity.WARN,
                createUpdateParamsForLog());
        // TODO confirm second check results?
        deviceContactService.updateVersionAndUpdatesIfNeeded(update.getDevice(), checkResult, true);
    }

    private void markVersionNotChanged() {
        update.markFinishedWithStatus(DeviceUpdate.DeviceUpdateStatus.VERSION_NOT_CHANGED);
        logger.warn("Update {} for device {} did not change the version.", update.getId(), update.getDevice().getId());
        datastore.save(update);
        logService.addLogEntry(MessageCode.UPDATE_VERSION_NOT_CHANGED, LogEntry.Severity.WARN,
                createUpdateParamsForLog());
    }

    /**
     * Builds the parameters shared by every log entry for this update. The device id, connection
     * address and update id are each turned into strings.
     */
    private ImmutableMap<String, String> createUpdateParamsForLog() {
        return ImmutableMap.of(
                "deviceId", update.getDevice().getId().toString(),
                "connectionAddress", update.getDevice().getConnectionAddress().toString(),
                "updateId", update.getId().toString()
        );
    }

    /**
     * The command string that updateOs runs over SSH on the device.
     */
    protected abstract String getUpdateCommand();

    /**
     * By default only exit code 0 is accepted. Subclasses get the update as well, so their rule
     * can depend on it.
     */
    protected boolean isUpdateSuccessful(DeviceUpdate update, int updateCommandResult) {
        return updateCommandResult == 0;
    }

    @Override
    public void updateOs() {
        // A failed availability check has already set a final status and saved it, so returning is
        // enough.
        startUpdate(update, datastore);
        if (!checkUpdatesAvailableAndSetBeforeVersion()) {
            return;
        }
        markAsUpdating();
        try {
            final Future<Integer> future = runUpdateCommandAndKeepUpdatingOutput(getUpdateCommand());
            // The output loop has already drained the pipe, so this wait only covers the time
            // between the end of the output and the command's result. A TimeoutException, like any
            // other exception in this block, marks the update failed.
            final int updateCommandResult = future.get(10, TimeUnit.SECONDS);
            // A successful result (exit code 0 unless the OS strategy accepts more) means the
            // device is expected to reboot, and the result is confirmed later by checkUpdate.
            if (isUpdateSuccessful(update, updateCommandResult)) {
                markRebootingAndAddCheckTask();
            } else {
                markFailed(updateCommandResult);
            }
        } catch (Exception e) {
            markAsFailed(update, datastore, e);
        }
    }

    @Override
    public void checkUpdate() {
        Device device = update.getDevice();
        try {
            // A reply counts only when the result is not ERROR_SSH and the version is not empty.
            // Other states, such as ERROR_SERVER, are still compared when they carry a version.
            var checkResult = device.getVersionCheckStrategy(versionAndUpdatesCheckStrategyFactory, true).checkVersionAndUpdates();
            String fetchedVersion = checkResult.getCurrentVersion();
            if (checkResult.getUpdatesAvailable() != VersionAndUpdatesCheckResult.UpdatesAvailable.ERROR_SSH
                && StringUtils.isNotEmpty(fetchedVersion)) {
                // we got a response from the device, so compare the versions
                update.setVersionAfterUpdate(fetchedVersion);
                // The comparison is exact string equality with the version recorded by updateOs.
                // For example, 1.2 before and 1.3 after gives SUCCESSFUL, while 1.2 after gives
                // VERSION_NOT_CHANGED.
                if (update.getVersionBeforeUpdate().equals(update.getVersionAfterUpdate())) {
                    markVersionNotChanged();
                } else {
                    markUpdateSuccessful(checkResult);
                }
            } else {
                handleCheckFailure();
            }
        } catch (ConnectivityException ce) {
            handleCheckFailure();
        }

    }

    /**
     * The device either answers within the deadline or is marked unreachable once. Until then,
     * each failure schedules one more check.
     */
    private void handleCheckFailure() {
        if (this.timeForUpdateCheckHasPassed()) {
            markDeviceNotReachable();
        } else {
            scheduleAnotherCheck();
        }
    }

    /**
     * The deadline is measured from the reboot time recorded on the update. For example, with a
     * reboot at 10:00 and a 15-minute interval, failures before 10:15 are retried, and the first
     * failure after 10:15 ends the update.
     */
    private boolean timeForUpdateCheckHasPassed() {
        if (update.isMajor()) {
            return update.getRebootedAt().plus(intervalForMajorUpgradeCheck).isBefore(Instant.now());
        } else {
            return update.getRebootedAt().plus(intervalForRebootCheck).isBefore(Instant.now());
        }
    }
}
