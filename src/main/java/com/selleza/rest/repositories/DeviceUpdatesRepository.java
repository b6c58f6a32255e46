/*
 * Exposes DeviceUpdate documents keyed by UUID through the inherited Morphia-backed repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.DeviceUpdate;

import java.util.UUID;

public class DeviceUpdatesRepository extends MorphiaResourceRepository<DeviceUpdate, UUID> {}
