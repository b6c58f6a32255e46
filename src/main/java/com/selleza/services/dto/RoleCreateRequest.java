/*
 * Immutable request body for creating a role, which Jackson fills through the constructor named in
 * ConstructorProperties.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.PermissionsSubsetCurrentUser;

import java.beans.ConstructorProperties;
import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A new role may only carry permissions its creator holds.
 */
@Value
public class RoleCreateRequest {
    @NotEmpty
    String name;

    /**
     * NotNull rejects an absent permissions field, but an empty set passes it and is left to the
     * subset check.
     */
    @NotNull
    @PermissionsSubsetCurrentUser
    Set<String> permissions;

    @ConstructorProperties({"name", "permissions"})
    public RoleCreateRequest(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }
}
