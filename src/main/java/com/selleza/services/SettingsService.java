/*
 * Reads the newest Settings and stores a new version of them.
 */
package com.selleza.services;

import com.selleza.services.dto.SettingsCreateDto;
import com.selleza.storage.entities.Settings;

import java.util.UUID;

public interface SettingsService {
    Settings getLatest();
    UUID create(SettingsCreateDto settingsDto);
}
