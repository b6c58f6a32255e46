package com.selleza.services.dto;

import com.selleza.services.valdation.TwoFactorAuthCodeCorrect;

import java.beans.ConstructorProperties;

import lombok.ToString;
import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A secret is stored only with a code made from it, which shows the user's authenticator holds it.
 */
@Value
@TwoFactorAuthCodeCorrect
public class TwoFactorAuthSecretCreateUpdateRequest {
    @NotEmpty
    @ToString.Exclude
    String secret;

    @NotEmpty
    String code;

    @ConstructorProperties({"secret", "code"})
    public TwoFactorAuthSecretCreateUpdateRequest(String secret, String code) {
        this.secret = secret;
        this.code = code;
    }
}
