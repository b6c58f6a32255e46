/*
 * Immutable pairing of a status command with the parser for its output, generated by Lombok
 * @Value.
 */
package com.selleza.services.strategies;

import com.selleza.storage.entities.Status;

import java.util.function.BiConsumer;

import lombok.Value;

@Value
public class StatusCommandAndParser {
    String command;
    BiConsumer<Status.StatusBuilder, String> parser;
}
