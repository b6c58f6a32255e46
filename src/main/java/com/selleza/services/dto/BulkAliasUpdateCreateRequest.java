/*
 * Request body for applying alias changes to several devices, built by Jackson through the
 * annotated constructor. The device id list must be non-empty and pass @DevicesAccessible. The
 * constructor itself enforces which combinations of change list, master aliases and
 * synchronization options are allowed.
 */
package com.selleza.services.dto;

import com.selleza.aliases.Alias;
import com.selleza.aliases.AliasChangeList;
import com.selleza.aliases.AliasCollectionSynchronizationOptions;
import com.selleza.services.valdation.DevicesAccessible;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

@Data
public class BulkAliasUpdateCreateRequest {
    @NotEmpty
    @DevicesAccessible
    private final List<UUID> deviceIds;
    @NotNull
    private final AliasChangeList changeList;
    private final Set<Alias> masterAliases;
    private final AliasCollectionSynchronizationOptions synchronizationOptions;

    @JsonCreator
    public BulkAliasUpdateCreateRequest(@DevicesAccessible @JsonProperty("deviceIds") List<UUID> deviceIds,
                                        @JsonProperty("changeList") AliasChangeList changeList,
                                        @JsonProperty("masterAliases") Set<Alias> masterAliases,
                                        @JsonProperty("synchronizationOptions") AliasCollectionSynchronizationOptions synchronizationOptions)
    {
        this.deviceIds = deviceIds;
        this.changeList = changeList;
        this.masterAliases = masterAliases;
        this.synchronizationOptions = synchronizationOptions;

        // At least one source of changes is required: a change list, a master alias set, or both.
        if(masterAliases == null && changeList == null) {
            throw new IllegalArgumentException("Cannot accept alias synchronization with both master aliases and change list missing.");
        }

        // A master alias set needs synchronization options; e.g. master aliases given with null
        // options throw, while a change list alone needs no options.
        if(masterAliases != null && synchronizationOptions == null) {
            throw new IllegalArgumentException("Cannot accept alias collection to synchronize when synchronization options are not specified.");
        }
    }

    public Set<Alias> getMasterAliases() {
        return masterAliases;
    }
}
