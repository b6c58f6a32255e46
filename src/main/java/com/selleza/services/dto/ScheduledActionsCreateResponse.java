/*
 * Response to a scheduling request. It returns the created action's id and, per device id, the
 * reason that device was refused.
 */
package com.selleza.services.dto;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

@Value
public class ScheduledActionsCreateResponse {
    /**
     * These are the two reasons a device can be refused.
     */
    public enum RefusalCode {
        PERIODIC_TASKS_DISABLED,
        TASK_DISABLED
    }

    private final UUID scheduledActionId;
    private final Map<UUID, RefusalCode> refused;

    public ScheduledActionsCreateResponse(UUID scheduledActionId, Map<UUID, RefusalCode> refused) {
        this.scheduledActionId = scheduledActionId;
        this.refused = refused;
    }
}
