/*
 * Records one reboot of one device as a stored document that is also exposed as a JSON:API
 * resource. The builder constructor gives it a random id, the creation time and status REQUESTED,
 * and then markStartedWithOutput and markFinishedWithStatus stamp times and move the status on.
 * Only status has a public setter, so other fields change only through these methods, and the
 * methods do not check which status came before.
 */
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
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = "device_reboots", useDiscriminator = false)
@JsonApiResource(type = "deviceReboots")
@Permissions(get = @RequiresPermissions("devices:read"))
@Getter
@Setter(AccessLevel.PRIVATE)
public class DeviceReboot implements SchedulableAction, HasDeviceReference {

    /**
     * Must match the value in the Entity annotation, since both name the same collection.
     */
    public static final String COLLECTION_NAME = "device_reboots";
    /**
     * These match the field names device and createdBy, so code that names properties by these
     * strings stays in step with the fields.
     */
    public static final String DEVICE_PROP = "device";
    public static final String CREATED_BY_PROP = "createdBy";

    @Id
    @JsonApiId
    UUID id;

    Instant createdAt;

    /**
     * Stored as the user's id only. Lombok's NonNull makes the constructor throw
     * NullPointerException when createdBy is null.
     */
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NonNull User createdBy;

    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "deviceReboots")
    @Reference(idOnly = true)
    Device device;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    DeviceRebootRequest request;

    @Setter
    DeviceRebootStatus status;

    Instant startedAt;

    Instant finishedAt;

    String output;

    @Builder
    public DeviceReboot(@NonNull User createdBy, Device device, DeviceRebootRequest request) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.createdBy = createdBy;
        this.device = device;
        this.status = DeviceRebootStatus.REQUESTED;
        this.request = request;
    }

    protected DeviceReboot() {
    }

    /**
     * Overwrites any earlier output rather than appending to it.
     */
    public void markStartedWithOutput(String output) {
        this.startedAt = Instant.now();
        this.output = output;
        this.status = DeviceRebootStatus.STARTED;
    }

    public void markFinishedWithStatus(DeviceRebootStatus status) {
        this.finishedAt = Instant.now();
        this.status = status;
    }

    @Override
    public ScheduledAction.ActionType getSchedulableActionType() {
        return ScheduledAction.ActionType.REBOOT;
    }

    public static enum DeviceRebootStatus {
        REQUESTED, STARTED, SUCCESSFUL, DEVICE_NOT_REACHABLE;
    }

}
