/*
 * Exposes AliasUpdate documents keyed by UUID through the inherited Morphia-backed repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.AliasUpdate;

import java.util.UUID;

public class AliasUpdatesRepository extends MorphiaResourceRepository<AliasUpdate, UUID> {}
