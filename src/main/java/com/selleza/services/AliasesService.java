package com.selleza.services;

import com.selleza.aliases.AliasChangeList;
import com.selleza.aliases.AliasesWithContext;
import com.selleza.services.dto.BulkAliasUpdateCreateRequest;
import com.selleza.services.dto.BulkAliasUpdateCreateResponse;
import com.selleza.storage.entities.AliasUpdate;

import java.util.Collection;
import java.util.UUID;

/**
 * Reads the aliases of a device and queues alias updates for one or many devices.
 */
public interface AliasesService {
    Collection<AliasUpdate> getRequestedUpdates();

    /**
     * Updates not finished yet, whatever their status.
     */
    Collection<AliasUpdate> getUnfinishedUpdates();

    void markInterrupted(AliasUpdate update);

    BulkAliasUpdateCreateResponse createUpdates(BulkAliasUpdateCreateRequest dto);

    /**
     * Returns the id of the queued update.
     */
    UUID createUpdate(UUID deviceId, AliasChangeList list);

    boolean isCollectionNameUsed(String name);

    AliasesWithContext getAliasesForDevice(UUID deviceId);

    /**
     * Null when the update does not exist or its device is not visible to the current user.
     */
    AliasUpdate getAliasUpdate(UUID updateId);
}
