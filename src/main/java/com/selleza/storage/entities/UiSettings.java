/*
 * Stored per-user UI settings, exposed as JSON:API type uiSettings and readable with users:read.
 * The constructor gives a random id. Only content and localizationSettings have setters, so id and
 * user stay as built.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.util.UUID;

import javax.validation.Valid;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Per-user settings of the web UI: an opaque content string the UI keeps, and localization.
 */
@Entity(value = UiSettings.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "uiSettings")
@Permissions(get = @RequiresPermissions("users:read"))
@Getter
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class UiSettings {
    /**
     * The stored collection name ui-settings differs from the JSON:API type uiSettings.
     */
    public static final String COLLECTION_NAME = "ui-settings";

    @Id
    @JsonApiId
    UUID id;

    /**
     * Stored as the user's id only and serialized as a user label; the opposite relation on User
     * is named uiSettings.
     */
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "uiSettings")
    @Reference(idOnly = true)
    User user;

    @Setter
    String content;

    @Setter
    @Valid
    LocalizationSettings localizationSettings;

    public UiSettings(User user, String content, LocalizationSettings localizationSettings) {
        this.id = UUID.randomUUID();
        this.user = user;
        this.content = content;
        this.localizationSettings = localizationSettings;
    }
}
