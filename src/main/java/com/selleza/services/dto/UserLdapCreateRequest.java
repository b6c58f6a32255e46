package com.selleza.services.dto;

import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.Email;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Details read from LDAP for a user logging in for the first time; validated before the local user
 * is made.
 */
@Value
public class UserLdapCreateRequest {
    @NotEmpty
    String login;

    @NotEmpty
    @Email
    String email;

    @NotEmpty
    String fullName;

    Set<UUID> roles;

    Set<UUID> limitedToDeviceGroups;
}
