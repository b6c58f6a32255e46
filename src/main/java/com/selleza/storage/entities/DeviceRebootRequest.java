/*
 * Holds the stored summary of a reboot request made by one user: counts of total, finished and
 * failed reboots, lists of addresses and names, a cause and a status. Every setter is private, so
 * outside code only reads these values through the Lombok getters. The public constructor sets
 * just the creator, a random id and the creation time.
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
import lombok.NonNull;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = "device_reboot_requests", useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "deviceRebootRequests")
@Permissions(get = @RequiresPermissions("devices:read"))
@Data
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class DeviceRebootRequest {

    public static final String COLLECTION_NAME = "device_reboot_requests";

    @Id
    @JsonApiId
    @Setter(AccessLevel.PRIVATE)
    UUID id;

    @Setter(AccessLevel.PRIVATE)
    Instant createdAt;

    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @Setter(AccessLevel.PRIVATE)
    @NonNull User createdBy;

    @Setter(AccessLevel.PRIVATE)
    Instant startedAt;

    @Setter(AccessLevel.PRIVATE)
    Instant finishedAt;

    /**
     * Primitive ints, so they start at 0 and can never be null, unlike the Instant, list and
     * string fields.
     */
    @Setter(AccessLevel.PRIVATE)
    int totalRebootsCount;

    @Setter(AccessLevel.PRIVATE)
    int finishedRebootsCount;

    @Setter(AccessLevel.PRIVATE)
    int failedRebootsCount;

    @Setter(AccessLevel.PRIVATE)
    List<String> connectionAddress;

    @Setter(AccessLevel.PRIVATE)
    List<String> fqdn;

    @Setter(AccessLevel.PRIVATE)
    String causedBy;

    @Setter(AccessLevel.PRIVATE)
    RequestStatus status;

    /**
     * This is the only public constructor: counts start at 0, and status, timestamps, lists and
     * cause stay null. Lombok's NonNull makes a null createdBy throw NullPointerException, and the
     * package-private no-argument constructor leaves even id and createdAt null.
     */
    public DeviceRebootRequest(@NonNull User createdBy) {
        this.createdBy = createdBy;
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
    }
}
