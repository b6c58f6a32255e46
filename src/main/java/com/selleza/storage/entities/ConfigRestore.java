/*
 * Tracks one restore of a config onto a device, from its request to its outcome. The constructor
 * records the before and after state (config ids and OS versions) and starts at REQUESTED. The
 * mark methods then move the status and stamp startedAt or finishedAt, while append collects
 * output text. No method checks the current status, so the order of transitions is up to the
 * callers.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonIgnore;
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
import lombok.NonNull;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Restore of one config onto one device, part of a ConfigRestoreRequest. The config is stored
 * inside the restore, so an edited config that was never saved on its own can still be restored.
 */
@Entity(value = ConfigRestore.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "configRestores")
@Permissions(get = @RequiresPermissions("config_restores:read"))
@Getter
@Setter(AccessLevel.PRIVATE)
public class ConfigRestore implements HasDeviceReference {
    public static final String COLLECTION_NAME = "config_restores";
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
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "configRestores")
    @Reference(idOnly = true)
    Device device;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    ConfigRestoreRequest request;

    /**
     * A full embedded copy of the config rather than a reference like device and request. It is
     * left out of JSON because content can be large.
     */
    @JsonIgnore
    Config config;

    /**
     * The before/after pairs capture the device's config id and OS version when the restore was
     * created, and those of the config being restored.
     */
    UUID configIdBeforeRestore;
    UUID configIdAfterRestore;
    String configVersionBeforeRestore;
    String configVersionAfterRestore;

    @Setter
    ConfigRestoreStatus status;

    Instant startedAt;
    Instant finishedAt;
    String output;

    /**
     * A new restore is REQUESTED. The versions compared before a restore are the device's current
     * OS version and the one the config was taken at.
     */
    public ConfigRestore(@NonNull ConfigRestoreRequest request, @NonNull Device device, @NonNull Config config,
            UUID currentConfigId) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        // Taken from the request, so the restore is attributed to whoever created the request.
        this.createdBy = request.getCreatedBy();
        this.request = request;
        this.device = device;
        this.config = config;
        // Not checked; stays null when the caller passes null.
        this.configIdBeforeRestore = currentConfigId;
        this.configIdAfterRestore = config.getId();
        // Read now, before the restore runs, so the value still shows the OS version the device
        // ran beforehand.
        this.configVersionBeforeRestore = device.getOsVersion();
        this.configVersionAfterRestore = config.getOsVersion();
        this.status = ConfigRestoreStatus.REQUESTED;
    }

    protected ConfigRestore() {
    }

    public void markStarted() {
        // Only startedAt and status change; finishedAt stays null until a finish method runs.
        this.startedAt = Instant.now();
        this.status = ConfigRestoreStatus.STARTED;
    }

    public void markReloading() {
        this.status = ConfigRestoreStatus.RELOADING_SERVICES;
    }

    /**
     * Accepts any status and always stamps finishedAt, so it is meant for outcomes such as
     * SUCCESSFUL, FAILED or DEVICE_NOT_REACHABLE.
     */
    public void markFinishedWithStatus(ConfigRestoreStatus status) {
        this.finishedAt = Instant.now();
        this.status = status;
    }

    public void markRejectedWithOutput(String output) {
        // Replaces any output gathered so far instead of appending to it.
        this.output = output;
        markFinishedWithStatus(ConfigRestoreStatus.REJECTED);
    }

    /**
     * Adds the text as is; a null output counts as empty.
     */
    public void append(String text) {
        // Without this, the first += would start the text with the string "null".
        if (this.output == null)
            this.output = "";
        this.output += text;
    }

    public enum ConfigRestoreStatus {
        REQUESTED,
        STARTED,
        UPLOADING_CONFIG,
        RELOADING_SERVICES,
        SUCCESSFUL,
        FAILED,
        CONFIG_NOT_CHANGED,
        DEVICE_NOT_REACHABLE,
        REJECTED
    }
}
