/*
 * Records one batch request that ScheduledAction entries can reference, kept in its own Morphia
 * collection and readable over JSON:API with the scheduled_actions:read permission. A new request
 * gets a random id and the current creation time, with zero counters and null timestamps, lists
 * and status. The Lombok setters are private, so code elsewhere in the package changes values by
 * assigning the package-private fields directly.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Getter
@ToString
@EqualsAndHashCode(of = "id")
@Setter(AccessLevel.PRIVATE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Entity(value = ScheduledActionRequest.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "scheduledActionRequests")
@Permissions(get = @RequiresPermissions("scheduled_actions:read"))
public class ScheduledActionRequest {
    public static final String COLLECTION_NAME = "scheduled_action_requests";

    @Id
    @JsonApiId
    UUID id;

    Instant createdAt;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true) @NonNull
    @JsonSerialize(as = UserLabel.class)
    User createdBy;

    Instant startedAt;
    Instant finishedAt;

    int totalActionsCount;
    int processedActionsCount;

    List<String> connectionAddresses;
    List<String> fqdns;

    RequestStatus status;

    /**
     * A newly built request has a null status, not SCHEDULED.
     */
    public enum RequestStatus {
        SCHEDULED,
        PROCESSED,
        PROCESSED_WITH_ERRORS,
        PROCESSING
    }

    @Builder
    public ScheduledActionRequest(User createdBy) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.createdBy = createdBy;
        this.startedAt = null;
        this.finishedAt = null;
        this.connectionAddresses = null;
        this.fqdns = null;
        this.totalActionsCount = 0;
        this.processedActionsCount = 0;
        this.status = null;
    }
}
