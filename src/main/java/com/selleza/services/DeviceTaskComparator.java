/*
 * Orders the thread pool's priority queue by the priority of the DeviceLockingTask inside each
 * queued Runnable. The task is reached by reflection through its "task" field and then its
 * "callable" field. Any failure, such as a different wrapper shape or a task of another type,
 * makes the comparison return 0, so those entries count as equal.
 */
package com.selleza.services;

import com.selleza.tasks.DeviceLockingTask;

import java.util.Comparator;

import org.apache.commons.lang3.reflect.FieldUtils;

public class DeviceTaskComparator implements Comparator<Runnable> {
    @Override
    public int compare(Runnable runnable, Runnable runnableCompareTo) {
        try {
            DeviceLockingTask t1 = (DeviceLockingTask) FieldUtils.readField(FieldUtils.readField(runnable, "task", true), "callable", true);
            DeviceLockingTask t2 = (DeviceLockingTask) FieldUtils.readField(FieldUtils.readField(runnableCompareTo, "task", true), "callable", true);

            return t1.getPriority().compareTo(t2.getPriority());
        } catch (Exception ex) {
            return 0;
        }
    }
}
