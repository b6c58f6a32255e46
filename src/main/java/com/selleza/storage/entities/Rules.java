/*
 * Stored copy of a device's firewall rules text, not exposed through JSON:API. The public
 * constructor sets a random id and the current time, and keeps the device as an id-only reference;
 * the protected constructor leaves every field null.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;

/**
 * A copy of the firewall rules exported from a device (XML), stored whenever they change.
 */
@Entity(value = Rules.COLLECTION_NAME, useDiscriminator = false)
@Getter
public class Rules implements HasDeviceReference {
    public static final String COLLECTION_NAME = "rules";

    @Id
    UUID id;

    Instant createdAt;

    @Reference(idOnly = true)
    Device device;

    String content;

    public Rules(Device device, String content) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.device = device;
        this.content = content;
    }

    protected Rules() {
    }
}
