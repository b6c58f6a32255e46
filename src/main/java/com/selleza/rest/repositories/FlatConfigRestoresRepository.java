/*
 * Exposes FlatConfigRestore documents keyed by UUID through the inherited Morphia-backed
 * repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.FlatConfigRestore;

import java.util.UUID;

public class FlatConfigRestoresRepository extends MorphiaResourceRepository<FlatConfigRestore, UUID> {}
