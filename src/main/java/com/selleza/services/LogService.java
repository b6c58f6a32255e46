/*
 * Contract for writing audit log entries made of a message code, a severity and string parameters,
 * for reading them back with filters, for pruning old entries by hand or on a schedule, and for
 * counting a device's SSH failures.
 */
package com.selleza.services;

import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface LogService {
    void addLogEntry(MessageCode code, LogEntry.Severity severity, Map<String, String> params);

    void addLogEntry(MessageCode code, LogEntry.Severity severity);

    LogEntry getById(UUID id);

    List<LogEntry> getAll(Instant since, LogEntry.Severity severity, MessageCode code, String paramKey, String paramValue);

    long deleteOlderThan(Instant before);

    long deleteOlderThanAutomatically(Instant before);

    int getNumberOfSshFailures(UUID deviceId, Instant since);
}
