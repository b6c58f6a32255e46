/*
 * Declares the operations on stored device configurations: searching and loading them by id, ids
 * or device, saving, and deleting a device's configs created before an instant. It also asks for a
 * config check on a device and starts restores from a stored config or from raw XML. Each restore
 * request returns a creation response, and its progress is read back by restore id.
 */
package com.selleza.services;

import com.selleza.services.dto.ConfigRestoreCreateResponse;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bson.Document;

public interface ConfigService {

    List<Config> search(ConfigsSearchDto dto);

    List<Config> getAll();

    Config getById(UUID id);

    List<Config> getByIds(List<UUID> configIds);

    boolean requestConfigCheckForDevice(UUID id);

    Config getLatestForDevice(UUID deviceId);

    RichConfig getLatestRichConfigForDevice(UUID deviceId);

    void save(Config config);

    /**
     * Yields raw BSON Documents as a Stream rather than Config entities, unlike the other lookups.
     */
    Stream<Document> getAllLatestConfigs();


    long deleteCreatedBeforeForDevice(Instant before, UUID deviceId);

    ConfigRestoreCreateResponse requestConfigXmlRestoreOnDevice(String configXml, UUID sourceConfigId, UUID deviceId);

    ConfigRestoreCreateResponse requestConfigRestoreOnDevice(UUID configId, UUID deviceId);

    ConfigRestore getConfigRestore(UUID restoreId);
}
