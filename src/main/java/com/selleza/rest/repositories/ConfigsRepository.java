/*
 * Exposes Config documents keyed by UUID through the inherited Morphia-backed repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.Config;

import java.util.UUID;

public class ConfigsRepository extends MorphiaResourceRepository<Config, UUID> {}
