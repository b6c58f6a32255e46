/*
 * Serves Role entities read-only and contributes a users relationship to the Role resource,
 * mirroring the roles field on users.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.Role;
import com.selleza.storage.entities.User;
import com.google.common.reflect.TypeToken;

import io.crnk.core.engine.information.contributor.ResourceFieldContributor;
import io.crnk.core.engine.information.contributor.ResourceFieldContributorContext;
import io.crnk.core.engine.information.resource.ResourceField;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class RolesRepository extends MorphiaResourceRepository<Role, UUID> implements ResourceFieldContributor {

    @Override
    public List<ResourceField> getResourceFields(ResourceFieldContributorContext context) {
        // Fields are only contributed when the resource is Role; any other resource gets an empty
        // list.
        if (!context.getResourceInformation().getResourceClass().equals(Role.class)) {
            return Collections.emptyList();
        }
        // The anonymous TypeToken subclass keeps the Set<User> type argument at runtime, which
        // makes the field to-many.
        return Collections.singletonList(ResourceFieldUtil.buildOppositeRelationshipField(
                context, "users", "users", "roles",
                new TypeToken<Set<User>>() {
                }));
    }
}
