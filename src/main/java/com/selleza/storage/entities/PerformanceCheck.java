/*
 * Records one set of performance figures for a device, stored in the performance_checks store and
 * exposed as the performanceChecks JSON:API resource. The figures are six decimal statistics, the
 * current interval and a set of per-gateway checks. Instances come from the Lombok builder or the
 * all-arguments constructor, and the class has getters but no setters, so nothing in it changes
 * values after construction. Because id and createdAt are set by field initializers, every new
 * instance gets a random id and the current time whichever constructor runs. The string constants
 * spell out field names, and equality uses only the id.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Getter
@ToString
@EqualsAndHashCode(of = "id")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity(value = PerformanceCheck.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "performanceChecks")
@Permissions(
        get = @RequiresPermissions("performance_check:read")
)
public class PerformanceCheck implements HasDeviceReference {

    public static final String COLLECTION_NAME = "performance_checks";
    /**
     * Must match the device field's name, like the statistic constants below must match theirs.
     */
    public static final String DEVICE_PROP = "device";
    public static final String ESTABLISHING_CONNECTION_MS_PROP = "establishingConnectionMs";
    public static final String CPU_USED_PERC_PROP = "cpuUsedPerc";
    public static final String RAM_USED_PERC_PROP= "ramUsedPerc";
    public static final String SWAP_USED_PERC_PROP= "swapUsedPerc";
    public static final String DOWNLOAD_BYTES_PER_SECOND_PROP = "downloadBytesPerSecond";
    public static final String UPLOAD_BYTES_PER_SECOND_PROP = "uploadBytesPerSecond";
    /**
     * Lists the six statistic field names in a fixed order, without currentInterval or the gateway
     * checks; Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException while set still replaces an element.
     */
    public static final List<String> ALL_STAT_PROPS = Arrays.asList(
            ESTABLISHING_CONNECTION_MS_PROP,
            CPU_USED_PERC_PROP,
            RAM_USED_PERC_PROP,
            SWAP_USED_PERC_PROP,
            DOWNLOAD_BYTES_PER_SECOND_PROP,
            UPLOAD_BYTES_PER_SECOND_PROP
    );

    /**
     * Set at declaration instead of in a constructor, so the protected empty constructor also
     * yields a fresh random id.
     */
    @Id
    @JsonApiId
    final UUID id = UUID.randomUUID();

    /**
     * Captured when the object is built, by the same initializer rule as id.
     */
    final Instant createdAt = Instant.now();

    /**
     * Persisted as the device id only; in JSON:API it is an id-only relation whose opposite side
     * is named performanceChecks.
     */
    @Reference(idOnly = true)
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "performanceChecks")
    Device device;

    BigDecimal establishingConnectionMs;
    BigDecimal downloadBytesPerSecond;
    BigDecimal uploadBytesPerSecond;
    BigDecimal cpuUsedPerc;
    BigDecimal ramUsedPerc;
    BigDecimal swapUsedPerc;
    Duration currentInterval;
    Set<GatewayPerformanceCheck> gatewayPerformanceChecks;

    /**
     * Lombok generates builder() with one method per parameter, and any parameter the builder
     * never sets reaches this constructor as null.
     */
    @Builder
    @ConstructorProperties({"device", "establishingConnectionMs", "downloadBytesPerSecond", "uploadBytesPerSecond", "cpuUsedPerc", "ramUsedPerc", "swapUsedPerc", "currentInterval", "dpingerChecks"})
    public PerformanceCheck(Device device, BigDecimal establishingConnectionMs, BigDecimal downloadBytesPerSecond, BigDecimal uploadBytesPerSecond, BigDecimal cpuUsedPerc, BigDecimal ramUsedPerc, BigDecimal swapUsedPerc, Duration currentInterval, Set<GatewayPerformanceCheck> gatewayPerformanceChecks) {
        this.device = device;
        this.establishingConnectionMs = establishingConnectionMs;
        this.downloadBytesPerSecond = downloadBytesPerSecond;
        this.uploadBytesPerSecond = uploadBytesPerSecond;
        this.cpuUsedPerc = cpuUsedPerc;
        this.ramUsedPerc = ramUsedPerc;
        this.swapUsedPerc = swapUsedPerc;
        this.currentInterval = currentInterval;
        this.gatewayPerformanceChecks = gatewayPerformanceChecks;
    }

    /**
     * Leaves device, every statistic, the interval and the gateway set null, while id and
     * createdAt still get fresh values from their initializers.
     */
    protected PerformanceCheck() {
    }
}
