/*
 * Immutable, Bean-Validated request body for new system settings. The two flags and the session
 * timeout are required, while notification, mail and proxy settings may be null and are checked
 * only when present.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DurationLimits;
import com.selleza.services.valdation.SystemSettingsLatestIdMustMatch;
import com.selleza.storage.entities.EmailNotificationsDefinition;
import com.selleza.storage.entities.MailConfiguration;
import com.selleza.storage.entities.ProxySettings;

import java.time.Duration;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Value;

/**
 * <p>This is used for creating new settings</p>
 */
@Value
public class SystemSettingsCreateDto {

    @NotNull
    @Valid
    @SystemSettingsLatestIdMustMatch
    private final UUID latestId;

    @NotNull
    private final Boolean downloadLicenseRenewals;

    @NotNull
    private final Boolean useOnlineMaps;

    @Valid
    private final EmailNotificationsDefinition notificationsDefinition;

    @Valid
    private final MailConfiguration mailConfiguration;

    @Valid
    private final ProxySettings proxySettings;

    /**
     * The accepted range is 120 seconds up to 366 * 86400 = 31,622,400 seconds.
     */
    @NotNull
    @DurationLimits(minSec = 120, maxSec = 366 * 86400) // 2 minutes to 366 days
    private final Duration sessionTimeout;

}
