/*
 * Stored note on a device, exposed as JSON:API type notes and readable with notes:read. The public
 * constructor gives each note a random UUID id and the current time, and the protected no-args
 * constructor leaves every field null. Setters are private, so callers outside the class cannot
 * change a note once it is built.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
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

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * A free-text note a user left on a device.
 */
@Entity(value = Note.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "notes")
@Permissions(get = @RequiresPermissions("notes:read"))
@Getter
@Setter(AccessLevel.PRIVATE)
public class Note implements HasDeviceReference {
    public static final String COLLECTION_NAME = "notes";
    /**
     * Equals the name of the device field below, so it can name that property in datastore
     * queries.
     */
    public static final String DEVICE_PROP = "device";

    @Id
    @JsonApiId
    UUID id;

    Instant createdAt;

    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    User createdBy;

    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "notes")
    @Reference(idOnly = true)
    @NotNull
    Device device;

    @NotEmpty
    @Size(max = 4096)
    String content;

    public Note(User createdBy, Device device, String content) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.createdBy = createdBy;
        this.device = device;
        this.content = content;
    }

    protected Note() {
    }
}
