/*
 * Immutable request body for the first account, filled through the annotated constructor and
 * checked field by field and as a whole by RepeatedPassword.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.RepeatedPassword;

import java.beans.ConstructorProperties;

import javax.validation.constraints.Email;

import lombok.ToString;
import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * The first user of a fresh installation; it gets the admin role and the ALL device group.
 */
@Value
@RepeatedPassword
public class SuperUserCreateRequest implements WithRepeatedPassword {
    /**
     * Hibernate's NotEmpty rejects null and "" but lets a whitespace-only string through.
     */
    @NotEmpty
    String login;

    @NotEmpty
    @Email
    String email;

    @NotEmpty
    String fullName;

    /**
     * No field constraint covers the password itself, so only the class-level check applies;
     * ToString.Exclude keeps it out of Lombok's toString output.
     */
    @ToString.Exclude
    String password;

    @ToString.Exclude
    String passwordRepeat;

    @ConstructorProperties({"login", "email", "fullName", "password", "passwordRepeat"})
    public SuperUserCreateRequest(String login, String email, String fullName, String password, String passwordRepeat) {
        this.login = login;
        this.email = email;
        this.fullName = fullName;
        this.password = password;
        this.passwordRepeat = passwordRepeat;
    }
}
