package com.selleza.services.dto;

import com.selleza.tasks.DeviceLockingTask;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

/**
 * What a device task's run gave: performed is false when the task could not take its device lock
 * and is to be queued again.
 */
@Value
public class TaskResult {
    DeviceLockingTask task;

    @Getter(AccessLevel.NONE)
    boolean performed;

    public boolean wasPerformed() {
        return performed;
    }
}
