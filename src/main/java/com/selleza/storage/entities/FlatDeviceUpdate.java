package com.selleza.storage.entities;

import com.selleza.security.Permissions;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import lombok.Getter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Read-only view over flat_device_updates: device updates with their device's connection address,
 * fqdn and remote configuration, and the login of the user who requested them (causedBy).
 */
@Entity(value = FlatDeviceUpdate.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonApiResource(type = "flatDeviceUpdates")
@Permissions(get = @RequiresPermissions("device_updates:read"))
@Getter
public class FlatDeviceUpdate extends DeviceUpdate {
    public static final String COLLECTION_NAME = "flat_device_updates";

    ConnectionAddress connectionAddress;
    String fqdn;
    String causedBy;
    RemoteConfiguration remoteConfig;

    protected FlatDeviceUpdate() {
    }
}
