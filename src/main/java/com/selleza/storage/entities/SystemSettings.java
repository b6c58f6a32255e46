/*
 * Holds one stored set of system-wide settings as a Morphia entity in the system_settings
 * collection. fromDto turns an incoming create request into a new record: it copies the request's
 * values and adds its own id and creation time. Setters and constructors are package-private, so
 * code outside the package creates instances through fromDto or the builder and reads them through
 * the getters Lombok generates.
 */
package com.selleza.storage.entities;

import com.selleza.services.dto.SystemSettingsCreateDto;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity(value = SystemSettings.COLLECTION_NAME, useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@Builder
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SystemSettings {
    public static final String COLLECTION_NAME = "system_settings";

    @Id
    UUID id;
    Instant createdAt;
    UUID createdBy;
    boolean downloadLicenseRenewals;
    boolean useOnlineMaps;
    EmailNotificationsDefinition notificationsDefinition;
    MailConfiguration mailConfiguration;
    ProxySettings proxySettings;
    Duration sessionTimeout;

    /**
     * Two calls with the same dto still give separate records, because each call draws a new
     * UUID.randomUUID() id and reads the current clock for createdAt.
     */
    public static SystemSettings fromDto(SystemSettingsCreateDto dto, UUID createdBy) {
        return SystemSettings.builder()
                .createdBy(createdBy)
                .downloadLicenseRenewals(dto.getDownloadLicenseRenewals())
                .useOnlineMaps(dto.getUseOnlineMaps())
                .notificationsDefinition(dto.getNotificationsDefinition())
                .mailConfiguration(dto.getMailConfiguration())
                .proxySettings(dto.getProxySettings())
                .id(UUID.randomUUID())
                .createdAt(Instant.now())
                .sessionTimeout(dto.getSessionTimeout())
                .build();
    }

    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    public boolean canUseOnlineMaps() {
        return useOnlineMaps;
    }
}
