package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * An event of the system log. Params carry the details as strings (deviceId, connectionAddress,
 * ...); causedBy is the user whose action caused it, null for scheduled work.
 */
@Entity(value = LogEntry.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "logs")
@Permissions(get = @RequiresPermissions("logs:read"))
@Getter
@ToString
public class LogEntry {
    public static final String COLLECTION_NAME = "log";

    @Id
    @JsonApiId
    UUID id;

    Instant createdAt;

    MessageCode code;

    Severity severity;

    Map<String, String> params;

    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "logs")
    @Reference(idOnly = true)
    @ToString.Exclude
    User causedBy;

    public LogEntry(MessageCode code, Severity severity, Map<String, String> params, User causedBy) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.code = code;
        this.severity = severity;
        this.params = params;
        this.causedBy = causedBy;
    }

    protected LogEntry() {
    }

    /**
     * Ordered from the least to the most severe.
     */
    public enum Severity {
        INFO, WARN, ERROR;

        /**
         * True when this severity is at least the given minimum, e.g. ERROR with minimum WARN. A
         * null minimum reports nothing.
         */
        public boolean shouldReport(Severity minLevel) {
            return minLevel != null && compareTo(minLevel) >= 0;
        }
    }
}
