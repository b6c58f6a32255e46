/*
 * Serves Permission entities by UUID through the inherited read-only Morphia queries.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.Permission;

import java.util.UUID;

public class PermissionRepository extends MorphiaResourceRepository<Permission, UUID> {
}
