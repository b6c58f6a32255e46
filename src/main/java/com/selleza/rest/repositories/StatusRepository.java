/*
 * Exposes Status entities, keyed by UUID, through the inherited repository unchanged.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.Status;

import java.util.UUID;

public class StatusRepository extends MorphiaResourceRepository<Status, UUID> {
}
