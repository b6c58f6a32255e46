package com.selleza.storage.entities;

import com.selleza.services.dto.SettingsCreateDto;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Global device settings, kept as versions: each change saves a new document and the newest by
 * createdAt is in force. A device's own values override these.
 */
@Entity(value = Settings.COLLECTION_NAME, useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@Builder(toBuilder = true)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class Settings {
    public static final String COLLECTION_NAME = "settings";

    @Id
    UUID id;
    Instant createdAt;
    UUID createdBy;
    SshConfig sshConfig;
    Disabled disabled;
    Intervals intervals;
    RrdDefinition rrdDefinition;
    PerformanceCheckSettings performanceCheckSettings;
    ConfigHistory configHistory;

    /**
     * Each call makes a new version with a fresh random id and the current time.
     */
    public static Settings fromDto(SettingsCreateDto dto, UUID createdBy) {
        return Settings.builder()
                .id(UUID.randomUUID())
                .createdAt(Instant.now())
                .createdBy(createdBy)
                .sshConfig(dto.getSshConfig())
                .disabled(dto.getDisabled())
                .intervals(dto.getIntervals())
                .rrdDefinition(dto.getRrdDefinition())
                .performanceCheckSettings(dto.getPerformanceCheckSettings())
                .configHistory(dto.getConfigHistory())
                .build();
    }

    /**
     * A copy of the given settings with other disabled flags; the given settings are not changed.
     */
    public static Settings updateDisabled(Settings settings, Disabled disabled) {
        return settings.toBuilder().disabled(disabled).build();
    }
}
