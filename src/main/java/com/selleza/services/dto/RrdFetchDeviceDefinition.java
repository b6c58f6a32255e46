/*
 * Immutable entry of an RRD fetch request naming one device and its files, which Jackson fills
 * through the annotated constructor.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DeviceAccessible;

import java.beans.ConstructorProperties;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * The RRD files to fetch for one device the current user may access.
 */
@Value
public class RrdFetchDeviceDefinition {
    @NotNull
    @DeviceAccessible
    UUID id;

    /**
     * Valid runs the constraints of each file definition too; NotEmpty rejects a null or empty
     * set, so each device entry asks for at least one file.
     */
    @Valid
    @NotEmpty
    Set<RrdFetchFileDefinition> files;

    @ConstructorProperties({"id", "files"})
    public RrdFetchDeviceDefinition(UUID id, Set<RrdFetchFileDefinition> files) {
        this.id = id;
        this.files = files;
    }
}
