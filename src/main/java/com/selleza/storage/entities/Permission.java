package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiResource;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * An imported licence: how many devices (limit) it allows between validSince and validTo. The
 * fields are those decoded from the imported licence text, which is kept in imported.
 */
@Entity(value = Permission.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = Permission.COLLECTION_NAME)
@Permissions(get = @RequiresPermissions("permissions:read"))
@Getter
@ToString
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class Permission {
    public static final String COLLECTION_NAME = "permissions";

    @Id
    @JsonApiId
    UUID id;

    Instant createdAt;

    // Who imported it: a user id, or "CLI (<os user>)" for the command line import.
    String createdBy;

    UUID license;

    Integer limit;

    Instant validSince;

    Instant validTo;

    @JsonIgnore
    @ToString.Exclude
    String imported;
}
