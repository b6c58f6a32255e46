package com.selleza.storage.entities;

import java.util.List;
import java.util.UUID;

import lombok.Value;

/**
 * A tag with the devices carrying it; names are the spellings in use, most common first.
 */
@Value
public class DeviceTag {
    Tag tag;
    int count;
    List<UUID> devices;
    List<String> names;
}
