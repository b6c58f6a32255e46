package com.selleza.services.dto;

import com.selleza.services.valdation.DeviceGroupsAccessible;
import com.selleza.services.valdation.DurationLimits;
import com.selleza.services.valdation.RolesSubsetCurrentUser;
import com.selleza.services.valdation.UniqueEmailAfterUpdate;

import java.time.Duration;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Details of an existing user. The id comes from the request path, and the session timeout is
 * reset to the stored one when the caller may not change it.
 */
@Data
@UniqueEmailAfterUpdate
public class UserUpdateRequest {
    @NotNull
    private UUID id;

    @NotEmpty
    @Email
    private String email;

    @NotEmpty
    private String fullName;

    @DurationLimits(minSec = 120, maxSec = 366 * 86400) // 2 minutes to 366 days
    private Duration sessionTimeout;

    private Boolean noLogoutOnSessionTimeout;

    @RolesSubsetCurrentUser
    private Set<UUID> roles;

    @DeviceGroupsAccessible
    private Set<UUID> limitedToDeviceGroups;
}
