/*
 * Exposes FlatConfig documents keyed by UUID through the inherited Morphia-backed repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.FlatConfig;

import java.util.UUID;

public class FlatConfigsRepository extends MorphiaResourceRepository<FlatConfig, UUID> {}
