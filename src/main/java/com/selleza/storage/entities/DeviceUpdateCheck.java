/*
 * Stores the result of one update check for a device as a persisted entity, which is also served
 * as a JSON:API resource behind a read permission. The public constructor sets the identity,
 * creation time, device, availability result and output text. After that, markRepeated is the only
 * shown way to change state, since the generated setters are private.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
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
import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = DeviceUpdateCheck.COLLECTION_NAME, useDiscriminator = false)
@JsonAutoDetect
@JsonApiResource(type = "deviceUpdateChecks")
@Permissions(get = @RequiresPermissions("device_update_checks:read"))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter(AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public class DeviceUpdateCheck implements HasDeviceReference {

    public static final String COLLECTION_NAME = "device_update_checks";

    @Id
    @JsonApiId
    UUID id;

    Instant createdAt;

    /**
     * Persisted as the device id only, and serialized through the DeviceLabel view with just the
     * id in the JSON:API relation.
     */
    @Reference(idOnly = true)
    @JsonApiRelation(opposite = "deviceUpdateChecks", serialize = SerializeType.ONLY_ID)
    @JsonSerialize(as = DeviceLabel.class)
    Device device;

    VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable;
    String output;

    /**
     * Set when the field is initialized, so a freshly constructed check has repeatedAt at about
     * its createdAt instead of null.
     */
    Instant repeatedAt = Instant.now();

    public DeviceUpdateCheck(
            @NonNull Device device,
            @NonNull VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable,
            @NonNull String output
    ) {
        // A null argument makes the Lombok-generated checks throw NullPointerException before any
        // field is assigned.
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();

        this.device = device;
        this.updatesAvailable = updatesAvailable;
        this.output = output;
    }

    /**
     * Because equals and hashCode cover every field, this call changes the hash code of a check
     * held in a hash-based collection.
     */
    public void markRepeated() {
        this.repeatedAt = Instant.now();
    }

}
