/*
 * Serves log entries read-only, narrowing listings to the devices the current user is limited to,
 * and acts as a crnk field contributor that adds a causedBy relationship to users. The device
 * restriction is added in the filtering hook, so it applies to every findAll.
 */
package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupService;
import com.selleza.services.LogServiceImpl;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.User;
import com.google.common.reflect.TypeToken;

import dev.morphia.query.Query;

import io.crnk.core.engine.information.contributor.ResourceFieldContributor;
import io.crnk.core.engine.information.contributor.ResourceFieldContributorContext;
import io.crnk.core.engine.information.resource.ResourceField;
import io.crnk.core.queryspec.QuerySpec;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class LogsRepository extends MorphiaResourceRepository<LogEntry, UUID> implements ResourceFieldContributor {

    private final DeviceGroupService deviceGroupService;

    @Inject
    public LogsRepository(DeviceGroupService deviceGroupService) {
        this.deviceGroupService = deviceGroupService;
    }

    @Override
    protected void addFilteringToQuery(QuerySpec querySpec, Query<LogEntry> query) {
        // The client filters go on first. The log service's device restriction is then added to
        // the same query, so both must hold.
        super.addFilteringToQuery(querySpec, query);
        LogServiceImpl.addFilteringToLimitLogEntriesOnlyToAllowedDevices(query,
                deviceGroupService.getAllDevicesCurrentUserIsLimitedTo());
    }

    @Override
    public List<ResourceField> getResourceFields(ResourceFieldContributorContext context) {
        if (!context.getResourceInformation().getResourceClass().equals(this.getClass())) {
            return Collections.emptyList();
        }
        // Defines causedBy as a single User relationship whose opposite side is the logEntries
        // field of the users resource type.
        return Collections.singletonList(ResourceFieldUtil.buildOppositeRelationshipField(
                context, "causedBy", "users", "logEntries",
                TypeToken.of(User.class)));
    }
}
