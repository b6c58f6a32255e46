/*
 * Stores one record per device in the latest_checks collection, holding the time of each device's
 * most recent checks and the SSH connection back-off state. The record is exposed read-only as the
 * JSON:API resource "latest" and requires the devices:read permission. Setters are
 * package-private, so only code in this package can change the fields after construction.
 * canEstablishConnection and sshIsDown derive connection status from the back-off fields.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Field;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.IndexOptions;
import dev.morphia.annotations.Indexes;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = Latest.COLLECTION_NAME, useDiscriminator = false)
@Indexes({
        // The unique index allows at most one record per device, so the database rejects a second
        // insert for the same device.
        @Index(fields = {@Field(Latest.DEVICE_PROP)}, options = @IndexOptions(unique = true, name = "Unique device in latest checks"))
})
@JsonApiResource(type = "latest")
@Permissions(get = @RequiresPermissions(value = "devices:read"))
@EqualsAndHashCode
@ToString
public class Latest implements HasDeviceReference{

    public static final String COLLECTION_NAME = "latest_checks";
    // The same constant names the stored reference field in @Reference and in the index, so
    // queries built from it match the persisted name.
    public static final String DEVICE_PROP = "device";
    public static final String SSH_PROP = "ssh";
    public static final String FAILED_SSH_PROP = "failedSsh";
    public static final String CONFIG_CHECK_PROP = "configCheck";
    public static final String RRD_UPDATE_PROP = "rrdUpdate";
    public static final String VERSION_AND_UPDATE_CHECK_PROP = "versionAndUpdateCheck";
    public static final String STATUS_CHECK_PROP = "statusCheck";
    public static final String PERFORMANCE_CHECK_PROP = "performanceCheck";
    public static final String NEXT_CONNECTION_ATTEMPT_PROP = "nextConnectionAttempt";
    public static final String CONSECUTIVE_CONNECTION_FAILURES_PROP = "consecutiveConnectionFailures";
    public static final String USED_CONNECTION_ADDRESS_PROP = "usedConnectionAddress";
    public static final String RULES_CHECK = "rulesCheck";

    @Id
    @JsonApiId
    @Getter
    private UUID id;

    // Only the device id is stored, and JSON output serializes the device as a DeviceLabel.
    @Getter
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(opposite = "latest")
    @Reference(idOnly = true, value = DEVICE_PROP)
    @Setter(AccessLevel.PACKAGE)
    private Device device;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    private Instant ssh;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    private Instant failedSsh;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    private Instant configCheck;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    private Instant rrdUpdate;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    private Instant versionAndUpdateCheck;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    private Instant statusCheck;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    private Instant performanceCheck;

    // Null means no back-off is pending, so canEstablishConnection returns true.
    @Setter(AccessLevel.PACKAGE)
    @Getter
    private Instant nextConnectionAttempt;

    @Getter
    @Setter(AccessLevel.PACKAGE)
    private Instant rulesCheck;

    // Any value above zero makes sshIsDown report true, and zero means SSH counts as up.
    @Getter
    @Setter(AccessLevel.PACKAGE)
    private long consecutiveConnectionFailures;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    private UsedConnectionAddress usedConnectionAddress;

    // Used by the persistence layer when loading records, so id and all other fields come from the
    // stored document.
    Latest() {
    }

    // Each call generates a fresh random id, and nextConnectionAttempt,
    // consecutiveConnectionFailures and usedConnectionAddress are not parameters, so they start as
    // null, 0 and null.
    @Builder
    public Latest(Device device, Instant ssh, Instant failedSsh, Instant configCheck, Instant rrdUpdate,
            Instant versionAndUpdateCheck, Instant statusCheck, Instant performanceCheck, Instant rulesCheck) {
        this.id = UUID.randomUUID();
        this.device = device;
        this.ssh = ssh;
        this.failedSsh = failedSsh;
        this.configCheck = configCheck;
        this.rrdUpdate = rrdUpdate;
        this.versionAndUpdateCheck = versionAndUpdateCheck;
        this.statusCheck = statusCheck;
        this.performanceCheck = performanceCheck;
        this.rulesCheck = rulesCheck;
    }

    public boolean canEstablishConnection() {
        // The comparison is strict, so at exactly nextConnectionAttempt the result is still false.
        return nextConnectionAttempt == null || Instant.now().isAfter(nextConnectionAttempt);
    }

    public boolean sshIsDown() {
        return consecutiveConnectionFailures > 0;
    }
}
