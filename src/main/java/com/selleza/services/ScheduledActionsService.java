/*
 * Declares the operations on scheduled actions: listing them, fetching one by id, accepting a
 * create request, cancelling by id, scheduling actions inside an inclusive time window, and
 * handling actions that were missed as of a given instant.
 */
package com.selleza.services;

import com.selleza.services.dto.ScheduledActionsCreateRequest;
import com.selleza.services.dto.ScheduledActionsCreateResponse;
import com.selleza.storage.entities.ScheduledAction;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public interface ScheduledActionsService {
    List<ScheduledAction> getAll();

    ScheduledAction getById(UUID id);

    ScheduledActionsCreateResponse accept(ScheduledActionsCreateRequest schedule);

    void cancel(UUID scheduledActionId);

    /**
     * Takes the lower and upper bounds of the scheduling window, both inclusive.
     */
    void scheduleActions(Instant since, Instant to);

    void handleMissedActions(Instant now);
}
