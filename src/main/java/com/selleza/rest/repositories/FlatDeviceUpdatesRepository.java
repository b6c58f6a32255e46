/*
 * Serves FlatDeviceUpdate entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.FlatDeviceUpdate;

import java.util.UUID;

public class FlatDeviceUpdatesRepository extends MorphiaResourceRepository<FlatDeviceUpdate, UUID> {


}
