/*
 * Serves PerformanceCheck entities by UUID, with all filtering, sorting and paging inherited from
 * the Morphia base.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.PerformanceCheck;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceChecksRepository extends MorphiaResourceRepository<PerformanceCheck, UUID> {

    private static final Logger logger = LoggerFactory.getLogger(PerformanceChecksRepository.class);
}
