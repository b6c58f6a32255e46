package com.selleza.storage.entities;

import com.selleza.security.Permissions;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import lombok.Getter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Read-only view over flat_config_restores: restores with their device's connection address, fqdn
 * and remote configuration, and the login of the user who requested them (causedBy).
 */
@Entity(value = FlatConfigRestore.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonApiResource(type = "flatConfigRestores")
@Permissions(get = @RequiresPermissions("config_restores:read"))
@Getter
public class FlatConfigRestore extends ConfigRestore {
    public static final String COLLECTION_NAME = "flat_config_restores";

    ConnectionAddress connectionAddress;
    String fqdn;
    String causedBy;
    RemoteConfiguration remoteConfig;

    protected FlatConfigRestore() {
    }
}
