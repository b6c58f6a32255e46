package com.selleza.services.dto;

import com.selleza.storage.entities.LocalizationSettings;

import java.beans.ConstructorProperties;

import javax.validation.Valid;

import lombok.Value;

/**
 * The current user's UI settings: what the UI keeps (stored as given) and the localization.
 */
@Value
public class UiSettingsUpdateRequest {
    String content;

    @Valid
    LocalizationSettings localizationSettings;

    @ConstructorProperties({"content", "localizationSettings"})
    public UiSettingsUpdateRequest(String content, LocalizationSettings localizationSettings) {
        this.content = content;
        this.localizationSettings = localizationSettings;
    }
}
