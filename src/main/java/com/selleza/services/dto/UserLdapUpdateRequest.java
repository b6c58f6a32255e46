package com.selleza.services.dto;

import com.selleza.services.valdation.UniqueEmailAfterLdapUpdate;

import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.Email;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Details read from LDAP at a later login of a known user; validated before the local user is
 * changed.
 */
@Value
@UniqueEmailAfterLdapUpdate
public class UserLdapUpdateRequest {
    UUID id;

    @NotEmpty
    @Email
    String email;

    @NotEmpty
    String fullName;

    Set<UUID> roles;
}
