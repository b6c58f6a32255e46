/*
 * Serves NamedRuleCollection entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.NamedRuleCollection;

import java.util.UUID;

public class RuleCollectionsRepository extends MorphiaResourceRepository<NamedRuleCollection, UUID> {

}
