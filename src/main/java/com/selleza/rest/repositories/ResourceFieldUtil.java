/*
 * Builds crnk relationship field definitions for repositories acting as field contributors. This
 * lets a resource expose the inverse side of a relationship that is owned by another resource
 * type.
 */
package com.selleza.rest.repositories;

import com.google.common.reflect.TypeToken;

import io.crnk.core.engine.information.InformationBuilder;
import io.crnk.core.engine.information.contributor.ResourceFieldContributorContext;
import io.crnk.core.engine.information.resource.ResourceField;
import io.crnk.core.engine.information.resource.ResourceFieldType;
import io.crnk.core.resource.annotations.LookupIncludeBehavior;
import io.crnk.core.resource.annotations.RelationshipRepositoryBehavior;

class ResourceFieldUtil {

    /**
     * name is the new field on the contributing resource, and oppositeName is the matching field
     * on oppositeResourceType. genericType sets the field's Java type, for example Set<User> for a
     * to-many link.
     */
    static ResourceField buildOppositeRelationshipField(ResourceFieldContributorContext context, String name, String oppositeResourceType, String oppositeName, TypeToken<?> genericType) {
        InformationBuilder.FieldInformationBuilder fieldBuilder = context.getInformationBuilder().createResourceField();
        fieldBuilder.name(name);
        fieldBuilder.genericType(genericType.getType());
        fieldBuilder.oppositeResourceType(oppositeResourceType);
        fieldBuilder.oppositeName(oppositeName);
        fieldBuilder.fieldType(ResourceFieldType.RELATIONSHIP);
        // Related resources are always looked up automatically, and relationship requests are
        // forwarded to the opposite side rather than handled by the contributing resource.
        fieldBuilder.lookupIncludeBehavior(LookupIncludeBehavior.AUTOMATICALLY_ALWAYS);
        fieldBuilder.relationshipRepositoryBehavior(RelationshipRepositoryBehavior.FORWARD_OPPOSITE);

        return fieldBuilder.build();
    }

}
