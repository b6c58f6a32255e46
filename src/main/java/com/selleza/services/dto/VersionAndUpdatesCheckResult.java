/*
 * Immutable result of a version and updates check; the constructor refuses null required fields
 * through Lombok checks and a blank current version with IllegalArgumentException.
 */
package com.selleza.services.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class VersionAndUpdatesCheckResult {

    @NonNull
    UpdatesAvailable updatesAvailable;

    @NonNull
    String currentVersion;

    @NonNull
    String updatesCheckOutput;
    /**
     * Optional: unlike the other fields it may be null.
     */
    String connectionAgentVersion;

    public VersionAndUpdatesCheckResult(
        @NonNull UpdatesAvailable updatesAvailable,
        @NonNull String currentVersion,
        @NonNull String updatesCheckOutput,
        String connectionAgentVersion) {

        this.updatesAvailable = updatesAvailable;
        this.currentVersion = currentVersion;
        this.updatesCheckOutput = updatesCheckOutput;
        this.connectionAgentVersion = connectionAgentVersion;
        // Null is already refused by Lombok, so this catches values such as "" or "   ".
        if (StringUtils.isBlank(currentVersion)) {
            throw new IllegalArgumentException("Current version cannot be blank when trying to determine a version.");
        }
    }

    public enum UpdatesAvailable {
        TRUE,
        TRUE_MAJOR,
        FALSE,
        ERROR_SERVER,
        ERROR_SSH,
        VERSION_NOT_SUPPORTED;

        /**
         * Serializes each constant as its lowercase name, so TRUE_MAJOR becomes "true_major".
         */
        @JsonValue
        public String getKey() {
            return this.name().toLowerCase();
        }
    }
}
