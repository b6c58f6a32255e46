/*
 * Immutable pair of a new password and its repeat, checked as a whole by the class-level
 * RepeatedPassword constraint.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.RepeatedPassword;

import java.beans.ConstructorProperties;

import lombok.ToString;
import lombok.Value;

@Value
@RepeatedPassword
public class PasswordUpdateRequest implements WithRepeatedPassword {

    /**
     * Both fields are left out of the generated toString, so logging the request does not print
     * them.
     */
    @ToString.Exclude
    private final String password;
    @ToString.Exclude
    private final String passwordRepeat;

    @ConstructorProperties({"password", "passwordRepeat"})
    public PasswordUpdateRequest(String password, String passwordRepeat) {
        this.password = password;
        this.passwordRepeat = passwordRepeat;
    }
}
