/*
 * Stored entity and JSON:API resource for one request to update devices, holding its creator,
 * timing, counters, addresses and status. In the shown code only the public constructor assigns
 * values. It sets the creator, a random id and the creation time, and leaves the flags false, the
 * counters zero and the other references null.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = DeviceUpdateRequest.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "deviceUpdateRequests")
@Permissions(get = @RequiresPermissions("device_updates:read"))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
@Getter
@Setter(AccessLevel.PRIVATE)
@EqualsAndHashCode
public class DeviceUpdateRequest {

    public static final String COLLECTION_NAME = "device_update_requests";

    @JsonApiId
    @Id
    UUID id;

    Instant createdAt;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NonNull
    @JsonSerialize(as = UserLabel.class)
    User createdBy;

    boolean majorAllowed;
    boolean major;

    Instant startedAt;
    Instant finishedAt;

    /**
     * The three counters start at zero and are read through the generated getters; nothing in this
     * class keeps them consistent with each other.
     */
    int totalUpdatesCount;
    int finishedUpdatesCount;
    int failedUpdatesCount;

    List<String> connectionAddress;
    List<String> fqdn;

    String causedBy;

    RequestStatus status;

    public DeviceUpdateRequest(
            @NonNull User createdBy
    ) {
        this.createdBy = createdBy;
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
    }
}
