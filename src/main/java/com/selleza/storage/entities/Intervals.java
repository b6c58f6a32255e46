/*
 * Groups five Durations, for config updates, RRD updates, update checks, status checks and
 * performance checks, into one embedded value. The builder and the public all-args constructor
 * create it, while the setters and the no-arg constructor stay package-private.
 */
package com.selleza.storage.entities;

import com.selleza.services.valdation.GlobalSettings;

import dev.morphia.annotations.Embedded;

import java.time.Duration;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter(AccessLevel.PACKAGE)
@ToString
@EqualsAndHashCode
@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Embedded(useDiscriminator = false)
public class Intervals {
    /**
     * String names equal to the field names below, so code can refer to a property without
     * spelling it out.
     */
    public static final String CONFIG_UPDATE_PROP = "configUpdate";
    public static final String RRD_UPDATE_PROP = "rrdUpdate";
    public static final String UPDATES_CHECK_PROP = "updatesCheck";
    public static final String STATUS_CHECK_PROP = "statusCheck";
    public static final String PERFORMANCE_CHECK_PROP = "performanceCheck";
    
    /**
     * Non-null is enforced only when validating with the GlobalSettings group; validation in other
     * groups accepts null intervals.
     */
    @NotNull(groups = GlobalSettings.class)
    Duration configUpdate;
    @NotNull(groups = GlobalSettings.class)
    Duration rrdUpdate;
    @NotNull(groups = GlobalSettings.class)
    Duration updatesCheck;
    @NotNull(groups = GlobalSettings.class)
    Duration statusCheck;
    @NotNull(groups = GlobalSettings.class)
    Duration performanceCheck;
}
