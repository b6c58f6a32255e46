/*
 * Exposes FlatDeviceReboot documents keyed by UUID through the inherited Morphia-backed
 * repository.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.FlatDeviceReboot;

import java.util.UUID;

public class FlatDeviceRebootsRepository extends MorphiaResourceRepository<FlatDeviceReboot, UUID> {}
