/*
 * Exposes DeviceUpdateCheck documents keyed by UUID through the inherited Morphia-backed
 * repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.DeviceUpdateCheck;

import java.util.UUID;

public class DeviceUpdateChecksRepository extends MorphiaResourceRepository<DeviceUpdateCheck, UUID> {}
