/*
 * Contract for performance statistics: per-device results over a time range, a single device's
 * statistics, and system status.
 */
package com.selleza.services;

import com.selleza.services.dto.SystemStatusResponse;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

public interface PerformanceStatsService {
    Map<UUID, ?> getStatisticsForAllDevices(Instant from, Instant to);

    Map<String, ?> getStatistics(UUID deviceId);

    SystemStatusResponse getCurrentSystemStatus(Instant from, Instant to);
}
