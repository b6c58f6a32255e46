package com.selleza.storage.entities;

import com.selleza.security.Permissions;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import lombok.Getter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Read-only view over flat_alias_updates: alias updates with their device's connection address,
 * fqdn and remote configuration, and the login of the user who requested them (causedBy).
 */
@Entity(value = FlatAliasUpdate.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonApiResource(type = "flatAliasUpdates")
@Permissions(get = @RequiresPermissions("alias_updates:read"))
@Getter
public class FlatAliasUpdate extends AliasUpdate {
    public static final String COLLECTION_NAME = "flat_alias_updates";

    ConnectionAddress connectionAddress;
    String fqdn;
    String causedBy;
    RemoteConfiguration remoteConfig;

    protected FlatAliasUpdate() {
    }
}
