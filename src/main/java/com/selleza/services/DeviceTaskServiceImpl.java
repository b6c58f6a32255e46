/*
 * Runs DeviceLockingTasks on a fixed-size pool whose queue is ordered by task priority, admitting
 * an equal task only once while it is queued or running. Admission checks that the device exists,
 * gives the task its per-device lock and the shared activeTasks set, and refuses it under
 * anti-lockout or an unfinished update. A callback then drops performed tasks and TaskThrowable
 * failures from allTasks and reschedules unperformed ones through tryPutDelayedTask. Its
 * single-thread scheduler later resubmits them through the same admission path. getCurrentStates
 * reports active, waiting and delayed tasks grouped by device.
 */
package com.selleza.services;

import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.TaskResult;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Disabled;
import com.selleza.tasks.DeviceLockingTask;
import com.selleza.tasks.TaskThrowable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DeviceTaskServiceImpl implements DeviceTaskService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceTaskServiceImpl.class);
    private final SettingsService settingsService;
    private final DeviceLatestService latestService;
    private final DeviceUpdateService deviceUpdateService;
    private final Datastore datastore;
    private final ListeningExecutorService executorService;
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Tasks that were submitted and have not yet completed. DeviceLockingTask equality decides
     * what counts as a duplicate.
     */
    private final ConcurrentHashMap.KeySetView<DeviceLockingTask, Boolean> allTasks = ConcurrentHashMap.newKeySet();
    /**
     * One ReentrantLock per device id, created on first use and shared by every task for that
     * device. Entries are never removed.
     */
    private final ConcurrentMap<UUID, Lock> locks = new ConcurrentHashMap<>();
    /**
     * Handed to each task together with its lock. This class only reads it, in getCurrentStates.
     */
    private final ConcurrentHashMap.KeySetView<DeviceLockingTask, Boolean> activeTasks = ConcurrentHashMap.newKeySet();
    /**
     * Tasks that are waiting on the scheduler to be resubmitted.
     */
    private final ConcurrentHashMap.KeySetView<DeviceLockingTask, Boolean> delayedTasks = ConcurrentHashMap.newKeySet();

    @Inject
    public DeviceTaskServiceImpl(@Named("deviceTaskWorkers") int workers, SettingsService settingsService,
                                 DeviceLatestService latestService, DeviceUpdateService deviceUpdateService, Datastore datastore) {
        this.settingsService = settingsService;
        this.latestService = latestService;
        this.deviceUpdateService = deviceUpdateService;
        this.datastore = datastore;

        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("DeviceTaskThread-%d")
                .setDaemon(false).build();
        // Core and maximum sizes are both workers and the priority queue is unbounded, so the pool
        // never grows past workers threads and excess tasks wait in priority order. 11 is only the
        // queue's starting capacity.
        this.executorService = MoreExecutors.listeningDecorator(new ThreadPoolExecutor(workers, workers,
                0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(11, new DeviceTaskComparator()), threadFactory));

        // Every delayed resubmission, including its datastore checks, runs one at a time on this
        // single scheduler thread.
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public boolean putTaskIfNotAlreadyQueued(DeviceLockingTask task) {
        // Ensure device exists
        ensureDeviceExists(task.getDeviceId());
        // The lock is attached before the admission checks, so a refused task still carries it.
        task.setDeviceLock(getDeviceLock(task.getDeviceId()), activeTasks);

        // Ensure connection with device is possible (anti lockouts)
        if (!latestService.canEstablishConnection(task.getDeviceId()) && !task.canIgnoreAntiLockout()) {
            logger.debug("Task schedule refused (anti lockout active) {}", task);
            return false;
        }

        // Ensure device is not updated (dangerous performance updates etc.)
        if (deviceUpdateService.deviceHasUnfinishedUpdate(task.getDeviceId())) {
            if (!task.canRunDuringUpdate()) {
                logger.debug("Task schedule refused (device has unfinished update) {}", task);
                return false;
            }
        }

        // Holding the set's monitor makes contains, add and submit one step, so two concurrent
        // callers cannot both see the task as absent and submit it twice.
        synchronized (allTasks) {
            if (!allTasks.contains(task)) {
                // The task is added to allTasks before it is submitted, so a worker that finishes
                // it at once finds it there when the callback removes or reschedules it.
                boolean added = allTasks.add(task);
                ListenableFuture<TaskResult> future = executorService.submit(task);
                Futures.addCallback(future, new DeviceLockingFuture(), MoreExecutors.directExecutor());
                logger.trace(String.format("Task has %sbeen added to allTasks {}.", (added ? "" : "not ")), task);
                logger.debug("Task schedule accepted {}.", task);
                return true;
            } else {
                logger.debug("Task schedule refused (already in queue) {}", task);
                return false;
            }
        }

    }

    @Override
    public void tryPutDelayedTask(DeviceLockingTask task, long delay, TimeUnit timeUnit) {
        // Ensure device exists
        ensureDeviceExists(task.getDeviceId());

        // Will try to add task to executor after delay, but will work only when no duplicate tasks queued
        scheduledExecutorService.schedule(
                () -> {
                    // The task leaves delayedTasks before resubmission. If resubmission is
                    // refused, for example because an equal task is queued, the task is not
                    // retried.
                    delayedTasks.remove(task);
                    putTaskIfNotAlreadyQueued(task);
                },
                delay,
                timeUnit);
        delayedTasks.add(task);
        logger.debug("Registered task {} to be scheduled after {} of {}.", task, delay, timeUnit);
    }

    private void ensureDeviceExists(UUID deviceId) {
        // Both a missing device and a count other than one raise EntityNotFoundException.
        if (datastore.find(Device.class).filter(Filters.eq("id", deviceId)).count() != 1) {
            throw new EntityNotFoundException("Device does not exists ["+deviceId+"]");
        }
    }

    private Lock getDeviceLock(UUID id) {
        return locks.computeIfAbsent(id, __ -> new ReentrantLock());
    }

    /**
     * Precondition: the task is still in allTasks, otherwise IllegalStateException. The delayed
     * resubmission is registered first and the allTasks entry is removed afterwards. Resubmission
     * can only be admitted once that removal has happened.
     */
    private void rescheduleTask(DeviceLockingTask task) {
        if (allTasks.contains(task)) {
            Disabled disabled = settingsService.getLatest().getDisabled();

            // Ensure global disables do not occur
            if (!task.isDisabled(disabled)) {
                // For example, a next delay of 300 resubmits the task after five minutes, provided
                // no equal task is queued by then.
                long delaySec = task.getNextDelaySec();
                tryPutDelayedTask(task, delaySec, TimeUnit.SECONDS);
                logger.trace("Task reschedule accepted {} with {} seconds delay.", task, delaySec);
            } else {
                logger.debug("Task reschedule refused {}", task);
            }
            boolean removed = allTasks.remove(task);
            logger.trace(String.format("Task has %sbeen removed from allTasks {}.", (removed ? "" : "not ")), task);
        } else {
            logger.warn("Cannot reschedule task, it wasn't scheduled before {}. ", task);
            throw new IllegalStateException("Cannot reschedule task, it wasn't scheduled before. " + task);
        }
    }

    @Override
    public synchronized Map<String, Object> getCurrentStates() {
        logger.debug("Preparing current tasks' states report.");

        HashMultimap<UUID, DeviceLockingTask> waiting = HashMultimap.create();
        // Waiting means submitted but not currently active.
        allTasks.forEach(t -> {
            if (t == null) {
                logger.debug("Task is null.");
            } else if (activeTasks.contains(t)) {
                // skip active tasks
            } else {
                waiting.put(t.getDeviceId(), t);
            }
        });

        HashMultimap<UUID, DeviceLockingTask> delayed = HashMultimap.create();
        // Delayed entries already back in allTasks are shown as waiting instead of twice.
        delayedTasks.forEach(t -> {
            if (t == null) {
                logger.debug("Delayed Task is null.");
            } else if (allTasks.contains(t)) {
                // skip  already added tasks
            } else {
                delayed.put(t.getDeviceId(), t);
            }
        });

        // "active" is the live set rather than a copy, so it can change after being returned.
        return ImmutableMap.of(
                "active", activeTasks,
                "waiting", waiting.asMap(),
                "delayed", delayed.asMap());
    }

    /**
     * Runs on the thread that completes the future, because of directExecutor, and decides whether
     * a finished task is dropped or rescheduled.
     */
    private class DeviceLockingFuture implements FutureCallback<TaskResult> {
        @Override
        public void onSuccess(TaskResult result) {
            // Only an unperformed result is rescheduled. A performed task is not repeated by this
            // service.
            if (result.wasPerformed()) {
                logger.debug("Task successful, removing from tasks list {}, took {} ms.", result.getTask(),
                        Duration.between(result.getTask().getStartedAt(), Instant.now()).toMillis());
                boolean removed = allTasks.remove(result.getTask());
                logger.trace(String.format("Task has %sbeen removed from allTasks.", (removed ? "" : "not ")));
            } else {
                logger.trace("Task not performed, rescheduling {}", result.getTask());
                rescheduleTask(result.getTask());
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Only a TaskThrowable identifies its task, so only then can the allTasks entry be
            // removed. Failed tasks are not rescheduled.
            if (t instanceof TaskThrowable) {
                TaskThrowable tt = (TaskThrowable) t;
                boolean removed = allTasks.remove(tt.getTask());
                logger.trace(String.format("Task has %sbeen removed from allTasks.", (removed ? "" : "not ")));
                logger.warn("Task failed and removed from tasks list {}. ", tt.getTask());
                // Passing the cause as the last argument makes SLF4J log its stack trace.
                logger.debug("Task {} failed.", tt.getTask(), t.getCause());
                logger.debug("Exception throw averted");
            } else {
                throw new NotImplementedException("Handling failures of futures is not yet implemented");
            }
        }
    }
}
