package com.selleza.services.dto;

import com.selleza.services.valdation.PermissionsSubsetCurrentUser;

import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Replaces a role's permissions. The id comes from the request path and is set after the body is
 * read.
 */
@Data
public class RoleUpdateRequest {
    @NotNull
    private UUID id;

    @NotNull
    @PermissionsSubsetCurrentUser
    private Set<String> permissions;
}
