package com.selleza.services.dto;

import com.selleza.storage.entities.User;

import javax.validation.constraints.NotNull;

import lombok.Value;

@Value
public class UserChangeAccountTypeRequest {
    /**
     * Validation rejects a request without an account type.
     */
    @NotNull
    User.AccountType accountType;
}
