/*
 * Contract for rejecting a device whose connection addresses clash with another device's.
 */
package com.selleza.services;

import com.selleza.storage.entities.Device;

public interface UniqueConnectionAddressChecker {
    void ensureConnectionAddressAndPortUnique(Device device);
}
