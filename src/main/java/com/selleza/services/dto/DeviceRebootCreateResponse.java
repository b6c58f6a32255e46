/*
 * Immutable reboot result: the request id plus two UUID-to-UUID maps that split the entries into
 * accepted and rejected, stored as given.
 */
package com.selleza.services.dto;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

@Value
public class DeviceRebootCreateResponse {
    private final UUID requestId;
    private final Map<UUID,UUID> accepted;
    private final Map<UUID,UUID> rejected;

    public DeviceRebootCreateResponse(UUID requestId, Map<UUID, UUID> accepted, Map<UUID, UUID> rejected) {
        this.requestId = requestId;
        this.accepted = accepted;
        this.rejected = rejected;
    }
}
