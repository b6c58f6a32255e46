/*
 * Serves RulesUpdate entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.RulesUpdate;

import java.util.UUID;

public class RulesUpdatesRepository extends MorphiaResourceRepository<RulesUpdate, UUID> {

}
