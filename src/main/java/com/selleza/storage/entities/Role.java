/*
 * Stored role, readable as JSON:API type roles with roles:read. Equality and hash code use only
 * the id, so two loaded copies of one role are equal even when their permissions differ.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Version;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiResource;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * A named set of Shiro permission strings; "*" grants everything.
 */
@Entity(value = Role.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = Role.COLLECTION_NAME)
@Permissions(get = @RequiresPermissions("roles:read"))
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class Role {
    public static final String COLLECTION_NAME = "roles";

    @Id
    @JsonApiId
    @EqualsAndHashCode.Include
    UUID id;

    /**
     * Morphia's optimistic-lock version, kept out of JSON. A save from a stale copy is rejected
     * instead of overwriting a newer one.
     */
    @Version
    @JsonIgnore
    Long version;

    Instant createdAt;

    String name;

    @Setter
    Set<String> permissions;

    /**
     * Keeps the given set itself, not a copy. The version stays null until Morphia saves the role.
     */
    public Role(String name, Set<String> permissions) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.name = name;
        this.permissions = permissions;
    }
}
