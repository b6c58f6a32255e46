/*
 * Serves Latest entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.Latest;

import java.util.UUID;

public class LatestRepository extends MorphiaResourceRepository<Latest, UUID> {

}
