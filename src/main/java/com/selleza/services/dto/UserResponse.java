/*
 * Read-only view of a user built in one step from the User entity. Scalar fields are copied
 * directly, roles and groups are reduced to their ids, and permissions are gathered from every
 * role.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.Role;
import com.selleza.storage.entities.User;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Value;

/**
 * A user as the REST API shows it: no password hash or TOTP secret; roles and device groups by id,
 * and the permissions the roles grant.
 */
@Value
public class UserResponse {
    UUID id;
    Instant createdAt;
    String login;
    String email;
    String fullName;
    User.AccountType accountType;
    User.TwoFactorAuthStatus twoFactorAuthStatus;
    Duration sessionTimeout;
    /**
     * Kept boxed, so a null stored value is passed on as null rather than false.
     */
    Boolean noLogoutOnSessionTimeout;
    Instant deletedAt;
    Set<UUID> roles;
    Set<UUID> limitedToDeviceGroups;
    Set<String> permissions;

    public UserResponse(User user) {
        this.id = user.getId();
        this.createdAt = user.getCreatedAt();
        this.login = user.getLogin();
        this.email = user.getEmail();
        this.fullName = user.getFullName();
        this.accountType = user.getAccountType();
        this.twoFactorAuthStatus = user.getTwoFactorAuthStatus();
        this.sessionTimeout = user.getSessionTimeout();
        this.noLogoutOnSessionTimeout = user.getNoLogoutOnSessionTimeout();
        this.deletedAt = user.getDeletedAt();
        // The user's role and group collections must be non-null, or this throws; the id sets have
        // no defined order.
        this.roles = user.getRoles().stream().map(Role::getId).collect(Collectors.toSet());
        this.limitedToDeviceGroups = user.getLimitedToDeviceGroups().stream().map(DeviceGroup::getId).collect(Collectors.toSet());
        // Flattened over all roles into a TreeSet, so a permission granted by several roles
        // appears once and the set is sorted. For example, roles with {a, b} and {b, c} give [a,
        // b, c].
        this.permissions = user.getRoles().stream()
                .flatMap(role -> role.getPermissions().stream())
                .collect(Collectors.toCollection(TreeSet::new));
    }
}
