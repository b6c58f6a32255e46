package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How long configs are kept: KEEP keeps all of them, CLEAR deletes those older than keepForDays
 * (the latest config of a device is never deleted).
 */
@Embedded(useDiscriminator = false)
@Data
@Setter(AccessLevel.PACKAGE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"mode", "keepForDays"})))
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class ConfigHistory {
    @NotNull
    ConfigHistoryMode mode;

    @Min(1)
    Integer keepForDays;

    public enum ConfigHistoryMode {
        KEEP, CLEAR
    }
}
