/*
 * Contract for schedulable actions: an id plus the scheduled action type.
 */
package com.selleza.storage.entities;

import java.util.UUID;

public interface SchedulableAction {
    UUID getId();
    ScheduledAction.ActionType getSchedulableActionType();
}
