/*
 * Exposes FlatAliasUpdate documents keyed by UUID through the inherited Morphia-backed repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.FlatAliasUpdate;

import java.util.UUID;

public class FlatAliasUpdatesRepository extends MorphiaResourceRepository<FlatAliasUpdate, UUID> {}
