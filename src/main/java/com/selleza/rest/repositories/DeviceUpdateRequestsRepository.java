/*
 * Serves DeviceUpdateRequest resources through the inherited Morphia repository and puts both
 * overridden read paths behind the device-group feature check. findOne and the id-based findAll
 * each pass the injected UserService, the label "device update requests" and this class's logger
 * to the check, and only then delegate to the superclass.
 */
package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.storage.entities.DeviceUpdateRequest;
import com.google.inject.Inject;

import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.resource.list.ResourceList;

import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUpdateRequestsRepository extends MorphiaResourceRepository<DeviceUpdateRequest, UUID> {
    private static final Logger logger = LoggerFactory.getLogger(DeviceUpdateRequestsRepository.class);

    private final UserService userService;

    @Inject
    public DeviceUpdateRequestsRepository(UserService userService) {
        this.userService = userService;
    }

    @Override
    public DeviceUpdateRequest findOne(UUID id, QuerySpec querySpec) {
        // The check comes first, so the superclass lookup runs only after it returns normally.
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "device update requests", logger);
        return super.findOne(id, querySpec);
    }

    @Override
    public ResourceList<DeviceUpdateRequest> findAll(Collection<UUID> ids, QuerySpec querySpec) {
        // List reads by id get the same gate; the findAll(QuerySpec) overload is not overridden
        // here.
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "device update requests", logger);
        return super.findAll(ids, querySpec);
    }
}
