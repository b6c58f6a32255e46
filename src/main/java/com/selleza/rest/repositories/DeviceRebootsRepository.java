/*
 * Exposes DeviceReboot documents keyed by UUID through the inherited Morphia-backed repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.DeviceReboot;

import java.util.UUID;

public class DeviceRebootsRepository extends MorphiaResourceRepository<DeviceReboot, UUID> {}
