/*
 * Serves FlatPerformanceCheck entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.FlatPerformanceCheck;

import java.util.UUID;

public class FlatPerformanceChecksRepository extends MorphiaResourceRepository<FlatPerformanceCheck, UUID> {


}
