/*
 * Contract for running one performance check on a device, given its id.
 */
package com.selleza.services;

import java.util.UUID;

public interface PerformanceCheckService {
    void doPerformanceCheck(UUID deviceId);
}
