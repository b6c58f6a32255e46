/*
 * Two-step status contract: getCommandsAndParsers gives a device's commands, and buildStatus
 * combines their outputs with the parsers into a Status.
 */
package com.selleza.services.strategies;

import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Status;

import java.util.List;
import java.util.function.BiConsumer;

public interface StatusCheckStrategy {
    List<StatusCommandAndParser> getCommandsAndParsers(Device device);
    Status buildStatus(Device device, List<String> outputs, List<BiConsumer<Status.StatusBuilder, String>> parsers);
}
