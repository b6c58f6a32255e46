package com.selleza.storage.entities;

import com.selleza.security.Permissions;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Read-only view over flat_devices: each device with its latest checks, its last status (absent
 * before the first status check) and the name of its device group.
 */
@Entity(value = FlatDevice.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonApiResource(type = "flatDevices")
@Permissions(get = @RequiresPermissions("devices:read"))
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class FlatDevice extends Device {
    public static final String COLLECTION_NAME = "flat_devices";

    Latest latest;
    Status status;
    String deviceGroupName;
}
