package com.selleza.storage.entities;

/**
 * Lets a type expose the Device it refers to through one getter.
 */
public interface HasDeviceReference {
    Device getDevice();
}
