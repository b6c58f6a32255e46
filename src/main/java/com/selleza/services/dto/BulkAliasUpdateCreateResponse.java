/*
 * Immutable result of a bulk alias request: its request id plus two maps, accepted and rejected,
 * each mapping a UUID to a UUID.
 */
package com.selleza.services.dto;

import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public final class BulkAliasUpdateCreateResponse {
    private final UUID requestId;
    private final Map<UUID, UUID> accepted;
    private final Map<UUID, UUID> rejected;

    public BulkAliasUpdateCreateResponse(UUID requestId, Map<UUID, UUID> accepted, Map<UUID, UUID> rejected) {
        this.requestId = requestId;
        this.accepted = accepted;
        this.rejected = rejected;
    }
}
