/*
 * Exposes ScheduledAction entities, keyed by UUID, through the inherited repository unchanged.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.ScheduledAction;

import java.util.UUID;

public class ScheduledActionsRepository extends MorphiaResourceRepository<ScheduledAction, UUID> {
}
