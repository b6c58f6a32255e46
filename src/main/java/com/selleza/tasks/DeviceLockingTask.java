/*
 * Base for per-device jobs run as Callable<TaskResult>: call() takes the device lock, records the
 * task as active, checks the device still exists in the datastore, then runs the subclass's
 * perform(). A caller must hand in the lock and the shared active-task set through setDeviceLock
 * before call(). Subclasses tune scheduling by overriding getPriority, isDisabled,
 * canRunDuringUpdate and canIgnoreAntiLockout. equals and hashCode make two tasks of one class for
 * one device count as the same task.
 */
package com.selleza.tasks;

import com.selleza.services.DeviceContactService;
import com.selleza.services.dto.TaskResult;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Disabled;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceLockingTask implements Callable<TaskResult> {
    private static final Logger logger = LoggerFactory.getLogger(DeviceLockingTask.class);

    protected final UUID deviceId;
    protected final DeviceContactService deviceContactService;
    /**
     * Set only through setDeviceLock; call() dereferences it first, so it must be set before the
     * task runs.
     */
    private Lock deviceLock;
    /**
     * Shared set that call() adds this task to while it holds the lock and removes it from in
     * finally.
     */
    private Set<DeviceLockingTask> activeTasks;
    /**
     * Null until the first run takes the lock; each later run overwrites it, and it is not cleared
     * after finishing.
     */
    private Instant startedAt;
    /**
     * prevDelay and nextDelay hold successive terms for getNextDelaySec; they are per instance, so
     * each task starts its sequence at 1.
     */
    private long prevDelay = 1;
    private long nextDelay = 1;
    /**
     * Random per instance and shown in toString to tell runs apart; equals and hashCode ignore it.
     */
    private final UUID taskId = UUID.randomUUID();
    private final Datastore datastore;

    protected DeviceLockingTask(UUID deviceId, DeviceContactService deviceContactService, Datastore datastore) {
        this.datastore = datastore;
        // A null device id is rejected here, while a null deviceContactService is accepted because
        // several subclasses pass null.
        if (deviceId == null) {
            throw new IllegalArgumentException("Trying to create a device task without device ID");
        }
        this.deviceId = deviceId;
        this.deviceContactService = deviceContactService;
    }

    @Override
    public final TaskResult call() {

        try {
            // Waits up to 500 ms for the device lock; if it stays held longer, the else branch
            // returns a result with false instead of blocking.
            if (deviceLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                try {
                    logger.trace("Starting task {}.", this);
                    activeTasks.add(this);
                    startedAt = Instant.now();
                    // A device removed since the task was scheduled ends the run as successful
                    // without calling perform.
                    Device device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
                    if (device == null) {
                        logger.info("Device [{}] does not exists (any more). Skipping task [{}].", deviceId, this);
                        return new TaskResult(this, true);
                    }
                    perform();
                    logger.trace("Finished task {} successfully.", this);
                    return new TaskResult(this, true);
                }
                catch (Throwable t) {
                    logger.trace("Detected an error when processing task {}.", this, t);
                    throw new TaskThrowable(this, t);
                }
                finally {
                    activeTasks.remove(this);
                    deviceLock.unlock();
                }
            }
            else {
                return new TaskResult(this, false);
            }
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract void perform();

    /**
     * Default that subclasses override; the tasks in this package use values from 200 to 2000.
     */
    public Integer getPriority() {
        return 1000;
    }

    public void setDeviceLock(Lock deviceLock, Set<DeviceLockingTask> activeTasks) {
        this.deviceLock = deviceLock;
        this.activeTasks = activeTasks;
    }

    public UUID getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the concrete class and device id count, so two instances of one task type for one
        // device are equal even with different taskIds. hashCode hashes the same two values to
        // stay consistent.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceLockingTask that = (DeviceLockingTask) o;
        return Objects.equals(deviceId, that.deviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), deviceId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("deviceId", deviceId)
                .add("taskID", taskId)
                .add("startedAt", getStartedAt())
                .toString();
    }

    public abstract boolean isDisabled(Disabled disabled);

    /**
     * Returns 1, 2, 3, 5, 8 seconds on successive calls; each call advances the sequence.
     */
    @JsonIgnore
    public long getNextDelaySec() {
        // From (prev 1, next 1) it returns 1 and moves to (1, 2), then returns 2 and moves to (2,
        // 3), and so on.
        var result = nextDelay;
        nextDelay += prevDelay;
        prevDelay = result;
        return result;
    }

    // Protected from running during update. Can be overridden in specific tasks.
    public boolean canRunDuringUpdate() {
        return false;
    }

    // Subject to anti-lockout by default. Can be overridden in specific tasks.
    public boolean canIgnoreAntiLockout() {
        return  false;
    }
}
