package com.selleza.storage.entities;

import com.selleza.exceptions.NoRowsForStepsDefinedException;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Name;

import java.beans.ConstructorProperties;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Value;

@Value
@Embedded(useDiscriminator = false)
@Builder
public class RrdDefinition {

    /**
     * Amount of rows with {@link org.rrd4j.core.ArcDef#steps} == 1
     */
    @NotNull
    @Min(2)
    @Max(5000)
    int oneMinute;

    /**
     * Amount of rows with {@link org.rrd4j.core.ArcDef#steps} == 5
     */
    @NotNull
    @Min(2)
    @Max(5000)
    int fiveMinutes;

    /**
     * Amount of rows with {@link org.rrd4j.core.ArcDef#steps} == 60
     */
    @NotNull
    @Min(2)
    @Max(5000)
    int oneHour;

    /**
     * Amount of rows with {@link org.rrd4j.core.ArcDef#steps} == 1440
     */
    @NotNull
    @Min(2)
    @Max(5000)
    int oneDay;

    /**
     * Constructor carrying the same constraints on its parameters as on the fields.
     */
    @ConstructorProperties({"oneMinute", "fiveMinutes", "oneHour", "oneDay"})
    public RrdDefinition(
            @NotNull @Min(2) @Max(5000) @Name("oneMinute") final int oneMinute,
            @NotNull @Min(2) @Max(5000) @Name("fiveMinutes") final int fiveMinutes,
            @NotNull @Min(2) @Max(5000) @Name("oneHour") final int oneHour,
            @NotNull @Min(2) @Max(5000) @Name("oneDay") final int oneDay) {
        this.oneMinute = oneMinute;
        this.fiveMinutes = fiveMinutes;
        this.oneHour = oneHour;
        this.oneDay = oneDay;
    }

    /**
     * Only steps 1, 5, 60, 720 and 1440 map to a row count; any other value throws
     * NoRowsForStepsDefinedException.
     */
    public int rowsForSteps(final int steps) throws NoRowsForStepsDefinedException {
        switch (steps) {
            case 1:
                return oneMinute;
            case 5:
                return fiveMinutes;
            case 60:
                return oneHour;
            // Multiplying before dividing keeps precision and cannot overflow (at most 5000 * 3000
            // = 15,000,000). Integer division truncates, e.g. oneDay 365 gives 479 and 2 gives 2.
            case 720:
                /*
                 * Half-day archive: not configurable on its own, its rows are derived from the one-day
                 * setting scaled by 3000 / 2284.
                 */
                return oneDay * 3000 / 2284;
            case 1440:
                return oneDay;
        }

        throw new NoRowsForStepsDefinedException(steps);
    }
}
