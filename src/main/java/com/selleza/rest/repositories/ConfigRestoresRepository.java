/*
 * Exposes ConfigRestore documents keyed by UUID through the inherited Morphia-backed repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.ConfigRestore;

import java.util.UUID;

public class ConfigRestoresRepository extends MorphiaResourceRepository<ConfigRestore, UUID> {}
