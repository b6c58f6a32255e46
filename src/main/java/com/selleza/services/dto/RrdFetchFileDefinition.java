/*
 * Mutable request part that names one RRD file, the consolidation function to read it with, and an
 * optional set of data source names.
 */
package com.selleza.services.dto;

import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.Data;
import org.hibernate.validator.constraints.NotEmpty;
import org.rrd4j.ConsolFun;

@Data
public class RrdFetchFileDefinition {
    /**
     * The filename must be present and non-empty for validation to pass.
     */
    @NotNull
    @NotEmpty
    private String filename;

    /**
     * Defaults to AVERAGE, so neither constructor needs to set it; the two-argument constructor
     * always leaves it at AVERAGE.
     */
    private ConsolFun function = ConsolFun.AVERAGE;


    private Set<String> datasources;

    /**
     * Package-private no-argument constructor that leaves filename and datasources null.
     */
    RrdFetchFileDefinition() {

    }

    public RrdFetchFileDefinition(String filename, Set<String> datasources) {
        this.filename = filename;
        this.datasources = datasources;
    }
}
