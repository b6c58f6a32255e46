/*
 * Stores one snapshot of a device's config text in the configs collection and serves it read-only
 * as the JSON:API resource configs to holders of configs:read. The constructor fixes the id, time
 * and device. Only osVersion has a public setter.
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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * One backup of a device's config.xml. osVersion is the OS version the device ran when the config
 * was taken.
 */
@Entity(value = Config.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "configs")
@Permissions(get = @RequiresPermissions("configs:read"))
@Getter
@Setter(AccessLevel.PRIVATE)
public class Config implements HasDeviceReference {
    public static final String COLLECTION_NAME = "configs";
    public static final String DEVICE_PROP = "device";

    @Id
    @JsonApiId
    UUID id;

    Instant createdAt;

    /**
     * In JSON the device is written as a DeviceLabel relation with only its id; in the database
     * only the device id is stored.
     */
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "configs")
    @Reference(idOnly = true)
    Device device;

    String content;

    @Setter
    String osVersion;

    public Config(Device device, String content) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.device = device;
        this.content = content;
        // Copied at construction, so later OS changes on the device do not alter it. A null device
        // throws NullPointerException here.
        this.osVersion = device.getOsVersion();
    }

    /**
     * No-argument constructor for the mapper that loads documents; it leaves every field null.
     */
    protected Config() {
    }
}
