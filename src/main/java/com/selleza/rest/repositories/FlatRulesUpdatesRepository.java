/*
 * Serves FlatRulesUpdate entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.FlatRulesUpdate;

import java.util.UUID;

public class FlatRulesUpdatesRepository extends MorphiaResourceRepository<FlatRulesUpdate, UUID> {


}
