/*
 * Read-only subclass of Config mapped onto the flat_configs view collection. It adds device fields
 * stored next to each config, such as address, names, tags and remote configuration. It is served
 * as the JSON:API resource flatConfigs under the same configs:read permission as Config.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import java.util.Set;

import lombok.Getter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Read-only view over flat_configs: each config with its device's address, names, tags and remote
 * configuration.
 */
@Entity(value = FlatConfig.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonApiResource(type = "flatConfigs")
@Permissions(get = @RequiresPermissions("configs:read"))
@Getter
public class FlatConfig extends Config {
    public static final String COLLECTION_NAME = "flat_configs";

    /**
     * These fields have no setters or constructor; they get values only when documents are loaded
     * from the view.
     */
    ConnectionAddress connectionAddress;
    String hostname;
    String domain;
    String fqdn;
    Set<Tag> tags;
    RemoteConfiguration remoteConfig;

    protected FlatConfig() {
    }
}
