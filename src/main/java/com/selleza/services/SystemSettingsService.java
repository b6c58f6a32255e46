/*
 * Reads the newest system settings and stores a new version of them.
 */
package com.selleza.services;

import com.selleza.services.dto.SystemSettingsCreateDto;
import com.selleza.storage.entities.SystemSettings;

import java.util.UUID;

public interface SystemSettingsService {
    SystemSettings getLatest();
    UUID create(SystemSettingsCreateDto settingsDto);
}
