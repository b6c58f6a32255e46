package com.selleza.services.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

import lombok.Value;

/**
 * Services that a CARP backup node synchronises. The device's script answers with a plain JSON
 * array, so the list is read from and written as that array.
 */
@Value
public class CarpBackupServicesDTO {
    @JsonValue
    List<String> services;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public CarpBackupServicesDTO(List<String> services) {
        this.services = services;
    }
}
