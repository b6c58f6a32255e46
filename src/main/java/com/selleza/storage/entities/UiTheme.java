/*
 * Stores a UI theme as a Morphia entity in the ui_themes collection: a logo string, a colour
 * theme, and the raw logo bytes with their media type. JSON output leaves out createdAt, logoData
 * and logoMediaType. The public builder constructor always sets a new random id and the current
 * time, so callers cannot choose either value.
 */
package com.selleza.storage.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import io.crnk.core.resource.annotations.JsonApiId;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity(value = UiTheme.COLLECTION_NAME, useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UiTheme {
    public static final String COLLECTION_NAME = "ui_themes";

    @Id
    @JsonApiId
    UUID id = UUID.randomUUID();

    @JsonIgnore
    Instant createdAt = Instant.now();
    String logo;
    String colorTheme;

    @JsonIgnore
    byte[] logoData;

    @JsonIgnore
    String logoMediaType;

    @Builder
    public UiTheme(String logo, String colorTheme, byte[] logoData, String logoMediaType) {
        this(UUID.randomUUID(), Instant.now(), logo, colorTheme, logoData, logoMediaType);
    }
}
