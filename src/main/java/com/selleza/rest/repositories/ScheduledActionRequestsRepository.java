/*
 * Serves scheduled action requests by UUID through the inherited Morphia resource repository, with
 * an access check in front of both read paths. findOne and findAll each call a static
 * DeviceGroupServiceImpl check, passing the injected user service, a feature label and this
 * logger, before delegating to the superclass.
 */
package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.storage.entities.ScheduledActionRequest;
import com.google.inject.Inject;

import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.resource.list.ResourceList;

import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledActionRequestsRepository extends MorphiaResourceRepository<ScheduledActionRequest, UUID> {
    private final static Logger logger = LoggerFactory.getLogger(ScheduledActionRequestsRepository.class);
    private final UserService userService;

    @Inject
    public ScheduledActionRequestsRepository(UserService userService) {
        this.userService = userService;
    }

    @Override
    public ScheduledActionRequest findOne(UUID uuid, QuerySpec querySpec) {
        // The check comes first, so if it throws, the superclass lookup is never reached.
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "scheduled action requests", logger);
        return super.findOne(uuid, querySpec);
    }

    @Override
    public ResourceList<ScheduledActionRequest> findAll(Collection<UUID> uuids, QuerySpec querySpec) {
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "scheduled action requests", logger);
        return super.findAll(uuids, querySpec);
    }
}
