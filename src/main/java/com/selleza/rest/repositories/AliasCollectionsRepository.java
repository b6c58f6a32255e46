/*
 * Exposes NamedAliasCollection documents keyed by UUID through the inherited Morphia-backed
 * repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.NamedAliasCollection;

import java.util.UUID;

public class AliasCollectionsRepository extends MorphiaResourceRepository<NamedAliasCollection, UUID> {}
