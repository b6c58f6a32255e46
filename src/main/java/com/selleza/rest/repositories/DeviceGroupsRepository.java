/*
 * Serves DeviceGroup resources, limiting queries to the groups the current user may reach, and
 * adds reverse relationship fields to the DeviceGroup resource. Query building runs the superclass
 * filtering first. For limited users it then collects ids from filters on the id attribute, checks
 * them against the user's allowed groups and adds an id restriction. As a ResourceFieldContributor
 * it adds devices, users and connectionAgentTokens fields that lead back to each group.
 */
package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.User;
import com.google.common.reflect.TypeToken;

import dev.morphia.query.Query;

import io.crnk.core.engine.information.contributor.ResourceFieldContributor;
import io.crnk.core.engine.information.contributor.ResourceFieldContributorContext;
import io.crnk.core.engine.information.resource.ResourceField;
import io.crnk.core.queryspec.FilterSpec;
import io.crnk.core.queryspec.QuerySpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceGroupsRepository extends MorphiaResourceRepository<DeviceGroup, UUID> implements ResourceFieldContributor {
    private static final Logger logger = LoggerFactory.getLogger(DeviceGroupsRepository.class);

    private final UserService userService;

    @Inject
    public DeviceGroupsRepository(UserService userService) {
        this.userService = userService;
    }

    @Override
    protected void addFilteringToQuery(QuerySpec querySpec, Query<DeviceGroup> query) {
        super.addFilteringToQuery(querySpec, query);

        addFilteringByDeviceGroups(querySpec, query);
    }

    private void addFilteringByDeviceGroups(QuerySpec querySpec, Query<DeviceGroup> query) {
        final User currentUser = userService.getCurrentUser();
        if (!currentUser.canAccessAllDeviceGroups()) {
            // Here the group's own id is filtered, so only filters whose path equals exactly id
            // are gathered; a filter on id with [a, b] yields {a, b}.
            final Set<UUID> requestedDeviceGroups = querySpec.getFilters().stream()
                    .filter(fs -> attrPath(fs).equals("id"))
                    .map(this::wrapToListIfNeeded)
                    .flatMap(List::stream)
                    .collect(Collectors.toSet());

            DeviceGroupServiceImpl.ensureCurrentUserNotReachingNotAllowedDeviceGroups(currentUser, requestedDeviceGroups);
            // The restriction targets the group ids themselves rather than a deviceGroup field, as
            // the device and token repositories do.
            DeviceGroupServiceImpl.addFilterToQueryToLimitDeviceGroupsIds(query, currentUser, requestedDeviceGroups);
        }
    }

    /**
     * Turns a filter value into a list of UUIDs: a List is cast unchecked, and a lone value must
     * already be a UUID. Unlike the DevicesRepository version, this one does not parse strings.
     */
    private List<UUID> wrapToListIfNeeded(FilterSpec fs) {
        Object value = fs.getValue();
        if (value instanceof List) {
            return (List<UUID>)value;
        }
        else {
            return Collections.singletonList((UUID)value);
        }
    }

    @Override
    public List<ResourceField> getResourceFields(ResourceFieldContributorContext context) {
        // For any resource class other than DeviceGroup it contributes nothing.
        if (!context.getResourceInformation().getResourceClass().equals(DeviceGroup.class)) {
            return Collections.emptyList();
        }

        // Each field is the inverse side of a relation held by another entity: devices and
        // connectionAgentTokens map back through their deviceGroup attribute, users through
        // limitedToDeviceGroups.
        return Arrays.asList(
                ResourceFieldUtil.buildOppositeRelationshipField(context, "devices", "devices", "deviceGroup", new TypeToken<List<Device>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "users", "users", "limitedToDeviceGroups", new TypeToken<List<User>>() {}),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "connectionAgentTokens", "connectionAgentTokens", "deviceGroup", new TypeToken<List<ConnectionAgentToken>>() {})
        );
    }
}
