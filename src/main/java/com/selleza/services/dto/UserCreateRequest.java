/*
 * Immutable request body for a new local user, which Jackson fills through the nine-argument
 * constructor. Field constraints check login, email and name, while RepeatedPassword checks the
 * object as a whole. The role and group sets are checked against what the current user may grant.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DeviceGroupsAccessible;
import com.selleza.services.valdation.DurationLimits;
import com.selleza.services.valdation.RepeatedPassword;
import com.selleza.services.valdation.RolesSubsetCurrentUser;
import com.selleza.storage.entities.User;

import java.beans.ConstructorProperties;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.Email;

import lombok.ToString;
import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A new local user. Roles and device groups are limited to what the creating user may hand out; a
 * null session timeout means the system setting applies.
 */
@Value
@RepeatedPassword
public class UserCreateRequest implements WithRepeatedPassword {
    @NotEmpty
    String login;

    @NotEmpty
    @Email
    String email;

    @NotEmpty
    String fullName;

    /**
     * Only the class-level check covers the password, and it is kept out of toString.
     */
    @ToString.Exclude
    String password;

    @ToString.Exclude
    String passwordRepeat;

    /**
     * Carries no constraint, so a missing status passes validation as null.
     */
    User.TwoFactorAuthStatus twoFactorAuthStatus;

    /**
     * The upper bound is 366 × 86400 = 31,622,400 seconds, computed at compile time.
     */
    @DurationLimits(minSec = 120, maxSec = 366 * 86400) // 2 minutes to 366 days
    Duration sessionTimeout;

    /**
     * Given as ids; with no NotNull here, an omitted set is judged only by RolesSubsetCurrentUser.
     */
    @RolesSubsetCurrentUser
    Set<UUID> roles;

    @DeviceGroupsAccessible
    Set<UUID> limitedToDeviceGroups;

    @ConstructorProperties({"login", "email", "fullName", "password", "passwordRepeat", "twoFactorAuthStatus",
            "sessionTimeout", "roles", "limitedToDeviceGroups"})
    public UserCreateRequest(String login, String email, String fullName, String password, String passwordRepeat,
            User.TwoFactorAuthStatus twoFactorAuthStatus, Duration sessionTimeout, Set<UUID> roles,
            Set<UUID> limitedToDeviceGroups) {
        this.login = login;
        this.email = email;
        this.fullName = fullName;
        this.password = password;
        this.passwordRepeat = passwordRepeat;
        this.twoFactorAuthStatus = twoFactorAuthStatus;
        this.sessionTimeout = sessionTimeout;
        this.roles = roles;
        this.limitedToDeviceGroups = limitedToDeviceGroups;
    }
}
