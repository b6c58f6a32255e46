/*
 * Persisted, JSON:API-exposed header for a batch of rule updates, stored in rules_update_requests
 * and readable with the rules_updates:read permission. The public builder constructor assigns a
 * random id, the creation time and the creator, zeroes the three counters and starts in
 * REQUEST_WAITING, and every other field begins null. Lombok @Data supplies getters, equals,
 * hashCode and toString, and the class-level private setter keeps writes inside this class.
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
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = RulesUpdateRequest.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "rulesUpdateRequests")
// Access permissions
@Permissions(get = @RequiresPermissions("rules_updates:read"))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Setter(AccessLevel.PRIVATE)
@ToString
public class RulesUpdateRequest {
    public static final String COLLECTION_NAME = "rules_update_requests";

    @Id
    @JsonApiId
    UUID id;
    Instant createdAt;
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    User createdBy;
    Instant startedAt;
    Instant finishedAt;
    /**
     * The counters start at zero, and no method shown in this class changes them.
     */
    int totalUpdatesCount;
    int finishedUpdatesCount;
    int failedUpdatesCount;
    /**
     * connectionAddress and fqdn, like causedBy, start null rather than empty.
     */
    List<String> connectionAddress;
    List<String> fqdn;
    String causedBy;

    RequestStatus status;

    @lombok.Builder
    public RulesUpdateRequest(User createdBy) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.createdBy = createdBy;
        this.startedAt = null;
        this.finishedAt = null;
        this.totalUpdatesCount = 0;
        this.finishedUpdatesCount = 0;
        this.failedUpdatesCount = 0;
        this.connectionAddress = null;
        this.fqdn = null;
        this.causedBy = null;
        this.status = RequestStatus.REQUEST_WAITING;
    }
}
