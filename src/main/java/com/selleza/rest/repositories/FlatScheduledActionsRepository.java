/*
 * Serves FlatScheduledAction entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.FlatScheduledAction;

import java.util.UUID;

public class FlatScheduledActionsRepository extends MorphiaResourceRepository<FlatScheduledAction, UUID> {


}
