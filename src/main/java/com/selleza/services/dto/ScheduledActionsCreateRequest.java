/*
 * Request to schedule one action on a set of devices. The constructor sets only deviceIds. The
 * action type and start time are non-final, so @Data gives them setters and they are filled after
 * construction.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.FutureDate;
import com.selleza.storage.entities.ScheduledAction;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Data;
import org.hibernate.validator.constraints.NotEmpty;

@Data
public class ScheduledActionsCreateRequest {

    @NotNull
    ScheduledAction.ActionType actionType;
    @NotNull
    @FutureDate(plusSeconds = 60)
    Instant startAt;
    /**
     * Must contain at least one device id.
     */
    @NotEmpty
    private final Set<UUID> deviceIds;

    @ConstructorProperties("deviceIds")
    public ScheduledActionsCreateRequest(Set<UUID> deviceIds) {
        this.deviceIds = deviceIds;
    }

}
