package com.selleza.storage.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;

/**
 * A password or private key. It is stored through SecretCodec, which encrypts it when an
 * encryption password is configured; in JSON it is the plain string.
 */
@EqualsAndHashCode
public final class Secret {
    @NotNull
    private final String value;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Secret(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    // The value is left out on purpose
    @Override
    public String toString() {
        return "Secret(***)";
    }
}
