package com.selleza.services.dto;

import com.selleza.storage.entities.DeviceUpdate;

import java.util.UUID;

import lombok.Value;

/**
 * A short view of an update for polling: its state and only the output written after the first
 * outputAfter characters. outputLength is the full length, to pass as outputAfter next time.
 */
@Value
public class DeviceUpdateMinimumResponse {
    UUID id;
    DeviceUpdate.DeviceUpdateStatus status;
    String output;
    int outputLength;

    public DeviceUpdateMinimumResponse(DeviceUpdate update, int outputAfter) {
        String fullOutput = update.getOutput() == null ? "" : update.getOutput();
        this.id = update.getId();
        this.status = update.getStatus();
        this.output = fullOutput.substring(Math.min(outputAfter, fullOutput.length()));
        this.outputLength = fullOutput.length();
    }
}
