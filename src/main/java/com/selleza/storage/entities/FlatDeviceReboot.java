package com.selleza.storage.entities;

import com.selleza.security.Permissions;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import lombok.Getter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Read-only view over flat_device_reboots: device reboots with their device's connection address,
 * fqdn and remote configuration, and the login of the user who requested them (causedBy).
 */
@Entity(value = FlatDeviceReboot.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonApiResource(type = "flatDeviceReboots")
@Permissions(get = @RequiresPermissions("devices:read"))
@Getter
public class FlatDeviceReboot extends DeviceReboot {
    public static final String COLLECTION_NAME = "flat_device_reboots";

    ConnectionAddress connectionAddress;
    String fqdn;
    String causedBy;
    RemoteConfiguration remoteConfig;

    protected FlatDeviceReboot() {
    }
}
