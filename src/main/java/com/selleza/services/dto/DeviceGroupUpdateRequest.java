package com.selleza.services.dto;

import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Renames a group. The id is taken from the request path, so it is set after the body is read.
 */
@Data
public class DeviceGroupUpdateRequest {
    @NotNull
    private UUID id;

    @NotEmpty
    private String name;
}
