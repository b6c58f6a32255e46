/*
 * Unchecked wrapper thrown by DeviceLockingTask.call that carries both the failure cause and the
 * task that failed.
 */
package com.selleza.tasks;

public class TaskThrowable extends RuntimeException {
    private final DeviceLockingTask task;

    public TaskThrowable(DeviceLockingTask task, Throwable cause) {
        super(cause);
        this.task = task;
    }

    public DeviceLockingTask getTask() {
        return task;
    }
}
