/*
 * Declares how device tasks are queued at once or after a delay, and how their current states are
 * reported.
 */
package com.selleza.services;

import com.selleza.tasks.DeviceLockingTask;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface DeviceTaskService {
    boolean putTaskIfNotAlreadyQueued(DeviceLockingTask task);
    void tryPutDelayedTask(DeviceLockingTask deviceLockingTask, long delay, TimeUnit timeUnit);
    Map<String, Object> getCurrentStates();
}
