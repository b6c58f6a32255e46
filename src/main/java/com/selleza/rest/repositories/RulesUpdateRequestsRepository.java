/*
 * Serves rules update requests read-only, but both lookups first call
 * DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup. After that check
 * passes, the inherited Morphia lookup handles the request unchanged.
 */
package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.storage.entities.RulesUpdateRequest;
import com.google.inject.Inject;

import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.resource.list.ResourceList;

import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RulesUpdateRequestsRepository extends MorphiaResourceRepository<RulesUpdateRequest, UUID> {

    private static final Logger logger = LoggerFactory.getLogger(RulesUpdateRequestsRepository.class);

    private final UserService userService;

    @Inject
    public RulesUpdateRequestsRepository(UserService userService) {
        this.userService = userService;
    }

    @Override
    public RulesUpdateRequest findOne(UUID uuid, QuerySpec querySpec) {
        // The check runs before any query, so a user who fails it causes no database access. The
        // feature name and this class's logger are passed to the check.
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "rules update requests", logger);
        return super.findOne(uuid, querySpec);
    }

    @Override
    public ResourceList<RulesUpdateRequest> findAll(Collection<UUID> uuids, QuerySpec querySpec) {
        // The base findAll(QuerySpec) delegates here with an empty id list, so both listing entry
        // points pass through the same check.
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "rules update requests", logger);
        return super.findAll(uuids, querySpec);
    }
}
