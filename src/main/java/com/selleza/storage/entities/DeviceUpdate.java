/*
 * Tracks one OS update run on a device, stored as a document and served as a JSON:API resource.
 * The builder constructor starts it as REQUESTED and not major. The run then moves through
 * markStarted, optionally markAsMajor, then markRebooting and a finishing mark, while the append
 * methods grow the text output. getOsUpdateStrategy hands this record and a factory to the
 * device's OS to pick how the update is carried out, and a version field guards concurrent saves.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.selleza.services.strategies.OsUpdateStrategy;
import com.selleza.services.strategies.OsUpdateStrategyFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;
import dev.morphia.annotations.Version;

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

@Entity(value = "device_updates", useDiscriminator = false)
@JsonApiResource(type = "deviceUpdates")
@Permissions(get = @RequiresPermissions("device_updates:read"))
@Getter
@Setter(AccessLevel.PRIVATE)
public class DeviceUpdate implements SchedulableAction, HasDeviceReference {

    public static final String COLLECTION_NAME = "device_updates";
    public static final String DEVICE_PROP = "device";
    public static final String CREATED_BY_PROP = "createdBy";

    @Id
    @JsonApiId
    UUID id;

    /**
     * Morphia's optimistic-locking counter is checked and raised on each save, so saving a stale
     * copy fails instead of overwriting newer changes.
     */
    @JsonIgnore
    @Version
    @Setter(AccessLevel.PRIVATE)
    Long version;

    Instant createdAt;

    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NonNull User createdBy;

    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "deviceUpdates")
    @Reference(idOnly = true)
    Device device;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    DeviceUpdateRequest request;

    /**
     * Read by markAsMajor to decide whether a major update ends the run at once. Its public setter
     * lets callers change it after build time.
     */
    @Setter
    boolean majorAllowed;

    @Setter
    DeviceUpdateStatus status;

    Instant startedAt;

    Instant rebootedAt;

    Instant finishedAt;

    String output;

    @Setter
    String versionBeforeUpdate;

    @Setter
    String versionAfterUpdate;

    boolean major;

    @Builder
    public DeviceUpdate(User createdBy, Device device, DeviceUpdateRequest request, boolean majorAllowed) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.createdBy = createdBy;
        this.device = device;
        this.status = DeviceUpdateStatus.REQUESTED;
        this.request = request;
        this.majorAllowed = majorAllowed;
        this.major = false;
    }

    protected DeviceUpdate() {
    }

    @JsonIgnore
    public OsUpdateStrategy getOsUpdateStrategy(OsUpdateStrategyFactory factory) {
        // Requires device to be set. A device whose OS is unknown cannot choose a strategy, so
        // this fails early with IllegalStateException.
        if (this.device.getOs() == null)
            throw new IllegalStateException("Cannot get OS update strategy for unknown OS.");
        return this.device.getOs().getOsUpdateStrategy(this, factory);
    }

    public void appendLineToOutput(String line) {
        // Starts from an empty string so the first line does not begin with "null". For example,
        // null output plus line "ok" gives "ok" followed by the platform line separator.
        if (this.output == null)
            this.output = "";
        this.output += line + System.lineSeparator();
    }

    /**
     * Unlike appendLineToOutput, this adds the buffer exactly as given, so partial lines can be
     * joined across calls.
     */
    public void append(String buffer) {
        if (this.output == null)
            this.output = "";
        this.output += buffer;
    }

    public void markAsMajor() {
        this.major = true;

        // A major update that is not allowed finishes the run at once with MAJOR_NOT_ALLOWED and a
        // finishedAt time.
        if (!majorAllowed) {
            markFinishedWithStatus(DeviceUpdateStatus.MAJOR_NOT_ALLOWED);
        }
    }

    public void markStarted() {
        this.startedAt = Instant.now();
        this.status = DeviceUpdateStatus.STARTED;
    }

    /**
     * The status depends on major, so markAsMajor must be called before this to get
     * REBOOTING_AND_UPGRADING instead of REBOOTING.
     */
    public void markRebooting() {
        this.rebootedAt = Instant.now();
        if (this.major)
            this.status = DeviceUpdateStatus.REBOOTING_AND_UPGRADING;
        else
            this.status = DeviceUpdateStatus.REBOOTING;
    }

    public void markFinishedWithStatus(DeviceUpdateStatus status) {
        this.finishedAt = Instant.now();
        this.status = status;
    }

    /**
     * Replaces any output collected so far rather than appending to it.
     */
    public void markRejectedWithOutput(String output) {
        this.status = DeviceUpdateStatus.REJECTED;
        this.output = output;
        this.finishedAt = Instant.now();
    }

    @Override
    @JsonIgnore
    public ScheduledAction.ActionType getSchedulableActionType() {
        return ScheduledAction.ActionType.UPGRADE;
    }

    public static enum DeviceUpdateStatus {
        REQUESTED, STARTED, CHECKING_UPDATES, UPDATING, REBOOTING, REBOOTING_AND_UPGRADING, SUCCESSFUL, FAILED,
        UP_TO_DATE, VERSION_NOT_CHANGED, DEVICE_NOT_REACHABLE, SERVER_NOT_REACHABLE, INTERRUPTED,
        VERSION_NOT_SUPPORTED, MAJOR_NOT_ALLOWED, REQUEST_WAITING, REQUEST_IN_PROGRESS, REQUEST_FINISHED,
        REQUEST_FINISHED_ERRORS, REJECTED
    }

}
