/*
 * Holds immutable performance-check settings, a download size and a keepFor duration, embedded in
 * a parent document; @Value makes both fields private and final with getters.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;
import java.time.Duration;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Value;

@Embedded(useDiscriminator = false)
@Value
public class PerformanceCheckSettings {

    /**
     * 1 << 20 is 1,048,576, the smallest size validation accepts.
     */
    @Min(1 << 20)
    int downloadSize;

    @NotNull
    Duration keepFor;

    @Builder
    @ConstructorProperties({"downloadSize", "keepFor"})
    public PerformanceCheckSettings(@Min(1 << 20) int downloadSize, @NotNull Duration keepFor) {
        this.downloadSize = downloadSize;
        this.keepFor = keepFor;
    }

    public PerformanceCheckSettings() {
        // 2 << 20 is 2,097,152, twice the minimum, with keepFor set to three days.
        this(2 << 20, Duration.ofDays(3));
    }
}
