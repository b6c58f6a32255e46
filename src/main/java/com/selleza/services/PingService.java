/*
 * Contract for a liveness check returning a list of strings.
 */
package com.selleza.services;

import java.util.List;

public interface PingService {
    List<String> ping();
}
