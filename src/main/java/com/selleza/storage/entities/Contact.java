/*
 * Persists a contact person tied to a device in the contacts collection and serves it as the
 * JSON:API resource contacts to holders of contacts:read. id, createdAt, createdBy and device are
 * fixed at construction. The four contact fields have public setters and carry validation limits.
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

import javax.validation.constraints.Email;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * A person to contact about a device.
 */
@Entity(value = Contact.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "contacts")
@Permissions(get = @RequiresPermissions("contacts:read"))
@Getter
@Setter(AccessLevel.PRIVATE)
public class Contact implements HasDeviceReference {
    public static final String COLLECTION_NAME = "contacts";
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
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "contacts")
    @Reference(idOnly = true)
    @NotNull
    Device device;

    @Setter
    @Size(max = 256)
    String fullName;

    @Setter
    @Email
    @Size(max = 256)
    String email;

    @Setter
    @Size(max = 64)
    String phoneNumber;

    @Setter
    @Size(max = 4096)
    String note;

    /**
     * Stores the values unchecked; length and format limits apply only when bean validation runs.
     */
    public Contact(User createdBy, Device device, String fullName, String email, String phoneNumber, String note) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.createdBy = createdBy;
        this.device = device;
        this.fullName = fullName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.note = note;
    }

    /**
     * No-argument constructor for the mapper that loads documents.
     */
    protected Contact() {
    }
}
