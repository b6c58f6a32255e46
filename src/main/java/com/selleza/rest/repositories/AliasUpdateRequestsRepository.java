/*
 * Serves AliasUpdateRequest resources through the inherited Morphia repository and puts both
 * overridden read paths behind the same device-group feature check. findOne and the id-based
 * findAll each call the check with the injected UserService and this class's logger, and only then
 * delegate to the superclass.
 */
package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.storage.entities.AliasUpdateRequest;
import com.google.inject.Inject;

import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.resource.list.ResourceList;

import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasUpdateRequestsRepository extends MorphiaResourceRepository<AliasUpdateRequest, UUID> {
    private static final Logger logger = LoggerFactory.getLogger(AliasUpdateRequestsRepository.class);

    private final UserService userService;

    @Inject
    public AliasUpdateRequestsRepository(UserService userService) {
        this.userService = userService;
    }

    @Override
    public AliasUpdateRequest findOne(UUID id, QuerySpec querySpec) {
        // The check runs before the superclass lookup, so the stored request is fetched only after
        // the check returns normally.
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "device update requests", logger);
        return super.findOne(id, querySpec);
    }

    @Override
    public ResourceList<AliasUpdateRequest> findAll(Collection<UUID> ids, QuerySpec querySpec) {
        // List reads by id get the same gate; the findAll(QuerySpec) overload is not overridden in
        // this class.
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "device update requests", logger);
        return super.findAll(ids, querySpec);
    }
}
