/*
 * Serves ConnectionAgentToken resources and narrows filtered queries to the device groups the
 * current user may reach. The query-building hook first applies the superclass filtering. For
 * users without all-group access, it then gathers the group ids named in deviceGroup filters,
 * checks them against the user's allowance and adds a restriction on the deviceGroup field.
 */
package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.User;

import dev.morphia.query.Query;

import io.crnk.core.queryspec.QuerySpec;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionAgentTokensRepository extends MorphiaResourceRepository<ConnectionAgentToken, UUID> {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionAgentTokensRepository.class);

    private final UserService userService;

    @Inject
    public ConnectionAgentTokensRepository(UserService userService) {
        this.userService = userService;
    }

    @Override
    protected void addFilteringToQuery(QuerySpec querySpec, Query<ConnectionAgentToken> query) {
        super.addFilteringToQuery(querySpec, query);

        addFilteringByDeviceGroups(querySpec, query);
    }

    private void addFilteringByDeviceGroups(QuerySpec querySpec, Query<ConnectionAgentToken> query) {
        final User currentUser = this.userService.getCurrentUser();
        // Users with access to all device groups skip both the check and the extra restriction.
        if (!currentUser.canAccessAllDeviceGroups()) {
            // Any filter whose attribute path contains deviceGroup counts, and DevicesRepository's
            // helper turns a single value into a one-item list. For example, filters with g1 and
            // with [g1, g2] together give the set {g1, g2}.
            final Set<UUID> requestedDeviceGroups = querySpec.getFilters().stream()
                    .filter(fs -> attrPath(fs).contains("deviceGroup"))
                    .map(DevicesRepository::wrapToListIfNeeded)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            DeviceGroupServiceImpl.ensureCurrentUserNotReachingNotAllowedDeviceGroups(currentUser, requestedDeviceGroups);
            DeviceGroupServiceImpl.addFilterToQueryToLimitDeviceGroups(query, "deviceGroup", currentUser, requestedDeviceGroups);
        }
    }
}
