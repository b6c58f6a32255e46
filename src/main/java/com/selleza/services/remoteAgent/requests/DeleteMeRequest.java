package com.selleza.services.remoteAgent.requests;

import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * A connection agent asking to remove its device; the session's key must be the device's key.
 */
@Data
public class DeleteMeRequest {
    @NotNull
    private UUID deviceId;
}
