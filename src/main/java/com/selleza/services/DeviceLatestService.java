/*
 * Declares the operations on a device's Latest record: stamping event times, storing the used
 * connection address, clearing anti-lockout, and reading connection state.
 */
package com.selleza.services;

import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.UsedConnectionAddress;

import java.time.Instant;
import java.util.UUID;

public interface DeviceLatestService {

    boolean updateLatest(UUID deviceId, Instant timestamp, String... fields);

    boolean updateUsedConnectionAddress(UUID deviceId, UsedConnectionAddress usedConnectionAddress);

    boolean canEstablishConnection(UUID deviceId);

    Latest getForDevice(UUID deviceId);

    boolean deleteAntiLockout(UUID deviceId);

    boolean deviceWasDown(UUID deviceId);
}
