/*
 * Immutable request with one account type, which validation requires to be non-null.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.User;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;

import lombok.Value;

@Value
public class UserChangeAccountTypeRequest {
    @NotNull
    User.AccountType accountType;

    /**
     * Names the constructor parameter so Jackson can deserialize through it.
     */
    @ConstructorProperties({"accountType"})
    public UserChangeAccountTypeRequest(User.AccountType accountType) {
        this.accountType = accountType;
    }
}
