/*
 * Maps one RRD file of a device to a stored document holding its datasource names, its step and a
 * set of per-archive time boundaries. The builder constructor gives each new instance a random
 * UUID. Other fields are set through package-private setters and the no-arg constructor. Only step
 * and timeBoundaries have public setters.
 */
package com.selleza.storage.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableSet;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Field;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.IndexOptions;
import dev.morphia.annotations.Indexes;
import dev.morphia.annotations.Reference;
import dev.morphia.annotations.Name;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;
import lombok.ToString;
import lombok.Value;

import org.rrd4j.ConsolFun;

/**
 * The unique index on device plus file makes the database reject a second document for the same
 * device and file pair.
 */
@Entity(value = RrdDatasource.COLLECTION_NAME, useDiscriminator = false)
@Indexes(
        @Index(fields = {
                @Field("device"),
                @Field("file")
        }, options = @IndexOptions(
                unique = true,
                name = "Unique device and RRD file"
        ))
)
@Getter
@Setter(AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class RrdDatasource implements HasDeviceReference {

    public static final String COLLECTION_NAME = "rrd_datasources";

    @Id
    @JsonIgnore
    private UUID id;

    // Only the device id is stored, and JSON output renders the device as a DeviceLabel.
    @Reference(idOnly = true)
    @JsonSerialize(as = DeviceLabel.class)
    private Device device;

    private String file;

    private Set<String> datasources;

    @Setter
    private long step;

    @Setter
    private Set<TimeBoundary> timeBoundaries;

    @Builder
    public RrdDatasource(Device device, String file, long step, @Singular ImmutableSet<String> datasources,
            @Singular Set<TimeBoundary> timeBoundaries) {
        // The id is only generated here, so an instance made with the no-arg constructor has a
        // null id until it is set.
        id = UUID.randomUUID();
        this.device = device;
        this.file = file;
        this.step = step;
        this.datasources = datasources;
        this.timeBoundaries = timeBoundaries;
    }

    // The set is wrapped so callers cannot change it, and this throws NullPointerException if
    // datasources was never set.
    public Set<String> getDatasources() {
        return Collections.unmodifiableSet(datasources);
    }

    /**
     * Stored embedded in the RrdDatasource document. Equality and ordering use only steps and consolFun.
     */
    @Embedded
    @Value
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    public static class TimeBoundary implements Comparable<TimeBoundary> {

        /**
         * Boundaries that share steps and consolFun are equal whatever their start, end or
         * firstNonEmpty, so a set keeps just one of them.
         */
        @EqualsAndHashCode.Include
        int steps;
        long start;
        long end;
        long firstNonEmpty;
        @EqualsAndHashCode.Include
        String consolFun;

        public TimeBoundary(@Name("steps") final int steps,
                            @Name("start") final long start,
                            @Name("end") final long end,
                            @Name("firstNonEmpty") final long firstNonEmpty,
                            @Name("consolFun") final String consolFun) {
            // Verify consolFun
            ConsolFun.valueOf(consolFun);

            // Fields are assigned only after the ConsolFun.valueOf check passes, since it throws
            // for a null or unknown consolidation function name.
            this.steps = steps;
            this.start = start;
            this.end = end;
            this.firstNonEmpty = firstNonEmpty;
            this.consolFun = consolFun;
        }

        @Override
        public int compareTo(final TimeBoundary that) {
            // Sorts by steps first and then by consolFun name, so steps 1 "MAX" comes before steps
            // 5 "AVERAGE".
            if (this.steps != that.steps) {
                return Integer.compare(this.steps, that.steps);
            }

            return this.consolFun.compareTo(that.consolFun);
        }
    }
}
