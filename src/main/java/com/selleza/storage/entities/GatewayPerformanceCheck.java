/*
 * Holds one gateway's name with its delay, standard deviation and loss as BigDecimals, embedded
 * without a discriminator, with Lombok supplying accessors, a builder and constructors.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import java.math.BigDecimal;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Builder
@Embedded(useDiscriminator = false)
@NoArgsConstructor
@AllArgsConstructor
// Checks are equal when they concern the same gateway
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class GatewayPerformanceCheck {
    @EqualsAndHashCode.Include
    String gwName;
    BigDecimal delayMs;
    BigDecimal stdDevMs;
    BigDecimal lossPerc;

    /**
     * Builds a check from the map in the entry's value; the entry key is ignored. delay, stddev
     * and loss must be present as strings, or the cast or endsWith call throws. The unit suffix is
     * cut and the rest trimmed, so "12.5 ms" gives 12.5; a value without the expected suffix
     * leaves that field null, and a non-numeric remainder throws NumberFormatException.
     */
    public static GatewayPerformanceCheck parseAllSenses(Map.Entry<String, Map<String, ?>> e) {
        var builder = GatewayPerformanceCheck.builder();
        final var value = e.getValue();
        builder.gwName((String) value.get("name"));

        final var delay = (String) value.get("delay");
        if (delay.endsWith("ms")) {
            builder.delayMs(new BigDecimal(delay.substring(0, delay.length() - 2).trim()));
        }

        final var stddev = (String) value.get("stddev");
        if (stddev.endsWith("ms")) {
            builder.stdDevMs(new BigDecimal(stddev.substring(0, stddev.length() - 2).trim()));
        }

        final var loss = (String) value.get("loss");
        if (loss.endsWith("%")) {
            builder.lossPerc(new BigDecimal(loss.substring(0, loss.length() - 1).trim()));
        }
        return builder.build();
    }
}
