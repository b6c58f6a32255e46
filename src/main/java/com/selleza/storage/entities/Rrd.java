package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import lombok.Getter;

import org.bson.types.ObjectId;

/**
 * The bytes of one RRD database, keyed by its path "/{deviceId}/{file}"; read and written by the
 * rrd4j MongoDB backend.
 */
@Entity(value = Rrd.COLLECTION_NAME, useDiscriminator = false)
@Getter
public class Rrd {
    public static final String COLLECTION_NAME = "rrd";

    @Id
    ObjectId id;

    String path;

    byte[] rrd;

    protected Rrd() {
    }
}
