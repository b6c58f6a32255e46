/*
 * Serves User resources from the Morphia datastore and contributes extra relationship fields to
 * the User resource. List queries turn the incoming filter specs into Morphia filters and rewrite
 * a few special attribute names. Both list and single lookups then pass through
 * limitToCurrentUserDeviceGroups, which narrows results for a current user who is confined to
 * certain device groups.
 */
package com.selleza.rest.repositories;

import com.selleza.services.UserService;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.ScheduledAction;
import com.selleza.storage.entities.UiSettings;
import com.selleza.storage.entities.User;
import com.google.common.reflect.TypeToken;

import dev.morphia.query.Query;
import dev.morphia.query.filters.Filter;
import dev.morphia.query.filters.Filters;

import io.crnk.core.engine.information.contributor.ResourceFieldContributor;
import io.crnk.core.engine.information.contributor.ResourceFieldContributorContext;
import io.crnk.core.engine.information.resource.ResourceField;
import io.crnk.core.queryspec.QuerySpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class UsersRepository extends MorphiaResourceRepository<User, UUID> implements ResourceFieldContributor {
    @Inject
    private UserService userService;

    @Override
    public List<ResourceField> getResourceFields(ResourceFieldContributorContext context) {
        // Fields are contributed only to the User resource, and any other resource class gets an
        // empty list.
        if (!context.getResourceInformation().getResourceClass().equals(User.class)) {
            return Collections.emptyList();
        }

        // Each call passes the User-side name twice, plus a name from the related type ('user',
        // 'createdBy', 'causedBy'). The anonymous TypeToken subclasses keep the List element type
        // at runtime, while uiSettings is single-valued.
        return Arrays.asList(
                ResourceFieldUtil.buildOppositeRelationshipField(context, "uiSettings",
                        "uiSettings", "user",
                        TypeToken.of(UiSettings.class)),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "scheduledActions",
                        "scheduledActions", "createdBy",
                        new TypeToken<List<ScheduledAction>>() {
                        }),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "logs",
                        "logs", "causedBy",
                        new TypeToken<List<LogEntry>>() {
                        }),
                ResourceFieldUtil.buildOppositeRelationshipField(context, "connectionAgentTokens",
                        "connectionAgentTokens", "createdBy",
                        new TypeToken<List<ConnectionAgentToken>>() {
                        })
        );
    }

    @Override
    protected void addFilteringToQuery(QuerySpec querySpec, Query<User> query) {
        // Validation is off so the filter paths built below are not checked against the User
        // mapping.
        query.disableValidation();
        if (querySpec != null && CollectionUtils.isNotEmpty(querySpec.getFilters())) {
            List<Filter> filters = new ArrayList<>();
            List<Filter> nestedFilters = new ArrayList<>();
            boolean[] filtersOr = {false}; //filters are ANDed between each other unless a filter switches to OR
            querySpec.getFilters().forEach(fs -> {
                // 'who' becomes three filters on email, fullName and login, each aimed at
                // nestedFilters. The spec's own attribute path is rewritten in place and is left
                // as 'login' afterwards.
                if ("who".equals(attrPath(fs))) {
                    List<String> attributePath = fs.getAttributePath();
                    attributePath.clear();
                    attributePath.add("email");
                    handleSingleFilter(fs, nestedFilters, filtersOr);
                    attributePath.clear();
                    attributePath.add("fullName");
                    handleSingleFilter(fs, nestedFilters, filtersOr);
                    attributePath.clear();
                    attributePath.add("login");
                    handleSingleFilter(fs, nestedFilters, filtersOr);
                } else if ("limitedToDeviceGroups".equals(attrPath(fs))) {
                    // The value must be a String holding a UUID; anything else throws from the
                    // cast or from UUID.fromString.
                    filters.add(Filters.eq(fs.getAttributePath().get(0), UUID.fromString((String) fs.getValue())));
                } else if ("notLimitedToDeviceGroups".equals(attrPath(fs))) {
                    filters.add(Filters.ne(fs.getAttributePath().get(0), UUID.fromString((String) fs.getValue())));
                } else {
                    handleSingleFilter(fs, filters, filtersOr);
                }
            });
            // nestedFilters is ORed into the top-level list only when it holds more than one
            // entry.
            if (nestedFilters.size() > 1) {
                filters.add(Filters.or(nestedFilters.toArray(Filter[]::new)));
            }
            // If any filter set the flag, all top-level filters are ORed together; otherwise they
            // are passed together and combined with AND.
            if (filtersOr[0]) {
                query.filter(Filters.or(filters.toArray(Filter[]::new)));
            } else {
                query.filter(filters.toArray(Filter[]::new));
            }
        }
        // This sits outside the if, so the restriction applies even with no filters. As a separate
        // filter call, it still narrows results when the user filters were ORed.
        limitToCurrentUserDeviceGroups(query);
    }

    @Override
    public User findOne(UUID id, QuerySpec querySpec) {
        final Query<User> query = datastore
                .find(User.class)
                .filter(Filters.eq("id", id));
        // Applies the same visibility rule as list queries, so an id outside it yields null from
        // first().
        limitToCurrentUserDeviceGroups(query);
        //TODO add filtering by querySpec
        return query.first();
    }

    private void limitToCurrentUserDeviceGroups(Query<User> query) {
        User currentUser = userService.getCurrentUser();
        // No current user, or one with access to all device groups, leaves the query unrestricted.
        if (currentUser == null || currentUser.canAccessAllDeviceGroups()) return;

        Set<UUID> allowedGroupIds = currentUser.getLimitedToDeviceGroups()
                .stream()
                .map(DeviceGroup::getId)
                .collect(Collectors.toSet());
        // Keeps users whose limitedToDeviceGroups holds any allowed id, plus the current user. For
        // example, a user limited to {A,B} sees a user in {B,C} but not one in {C}, and an empty
        // allowed set leaves only the current user.
        query.filter(
                Filters.or(
                        Filters.in("limitedToDeviceGroups", allowedGroupIds),
                        Filters.eq("id", currentUser.getId())
                )
        );
    }
}
