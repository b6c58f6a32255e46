package com.selleza.services.dto;

import java.beans.ConstructorProperties;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A new group is named and placed under a parent group, which the service requires to be the
 * default ALL group.
 */
@Value
public class DeviceGroupCreateRequest {
    @NotEmpty
    String name;

    @NotNull
    UUID parent;

    @ConstructorProperties({"name", "parent"})
    public DeviceGroupCreateRequest(String name, UUID parent) {
        this.name = name;
        this.parent = parent;
    }
}
