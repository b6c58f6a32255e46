/*
 * Immutable request body for a new settings version, checked by Bean Validation. Lombok @Value
 * makes each field final with getters, and @Valid cascades the checks into each nested settings
 * object.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.SettingsLatestIdMustMatch;
import com.selleza.services.valdation.SshConfigRequiredIfDevicesUseIt;
import com.selleza.storage.entities.ConfigHistory;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.PerformanceCheckSettings;
import com.selleza.storage.entities.RrdDefinition;
import com.selleza.storage.entities.SshConfig;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Value;

/**
 * <p>This is used for creating new settings version</p>
 */
@Value
public class SettingsCreateDto {

    /**
     * Required, and must also satisfy the custom latest-id constraint declared on it.
     */
    @NotNull
    @Valid
    @SettingsLatestIdMustMatch
    private final UUID latestId;

    @Valid
    @SshConfigRequiredIfDevicesUseIt
    private final SshConfig sshConfig;

    @Valid
    @NotNull
    private final Disabled disabled;

    @Valid
    @NotNull
    private final Intervals intervals;

    @Valid
    @NotNull
    private final RrdDefinition rrdDefinition;

    @Valid
    @NotNull
    private final PerformanceCheckSettings performanceCheckSettings;

    @Valid
    @NotNull
    private final ConfigHistory configHistory;

}
