/*
 * Models one action on a device, such as an upgrade, alias update or reboot, planned for a given
 * time. It is stored by Morphia and served read-only over JSON:API behind the devices:read
 * permission. The builder constructor creates it in SCHEDULED status. After that, at most one mark
 * method call can succeed and move it to a final status while stamping processedAt, because the
 * private setStatus rejects any change once the status has left SCHEDULED.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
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

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.hibernate.validator.constraints.NotEmpty;

@Getter
@EqualsAndHashCode
@ToString
@Setter(AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@ConstructorProperties({
        "id",
        "version",
        "createdAt",
        "scheduledAt",
        "processedAt",
        "type",
        "status",
        "skipReason",
        "createdBy",
        "device",
        "startedRequest",
        "request"
})))
@Entity(value = ScheduledAction.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "scheduledActions")
@Permissions(get = @RequiresPermissions("devices:read"))
public class ScheduledAction implements HasDeviceReference {
    public static final String COLLECTION_NAME = "scheduled_actions";

    public static final String DEVICE_PROP = "device";
    public static final String CREATED_BY_PROP = "createdBy";

    @Id
    @JsonApiId
    private UUID id = UUID.randomUUID();

    // Morphia uses this counter for optimistic locking on save, and it is kept out of JSON output.
    @Version
    @JsonIgnore
    private Long version;

    private Instant createdAt = Instant.now();

    // Lombok's @NonNull here makes the generated package-level setter throw on null.
    @Getter @NonNull
    private Instant scheduledAt;
    @Getter
    private Instant processedAt;

    @Getter @NonNull
    private ActionType type;
    @Getter @NonNull
    private Status status;
    @Getter
    private SkipReason skipReason;

    // Only the user's id is stored in the document, and JSON output uses the UserLabel view of the
    // user.
    @Getter
    @JsonApiRelation(serialize = SerializeType.LAZY, opposite = "scheduledActions")
    @Reference(idOnly = true) @NonNull
    @JsonSerialize(as = UserLabel.class)
    private User createdBy;

    @Getter
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "scheduledActions")
    @Reference(idOnly = true) @NonNull
    @JsonSerialize(as = DeviceLabel.class)
    @NotEmpty
    private Device device;

    // This is set only by markStarted and holds the id passed in for the triggered run.
    @Getter
    private UUID startedRequest;

    @Getter
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    private ScheduledActionRequest request;

    public enum ActionType {
        UPGRADE,
        UPGRADE_WITH_MAJOR,
        ALIAS_UPDATE,
        REBOOT
    }

    public enum Status {
        SCHEDULED,
        SKIPPED,
        TRIGGERED,
        MISSED,
        CANCELED
    }
    
    public enum SkipReason {
        ACTION_DISABLED_GLOBALLY,
    }

    // The caller supplies createdAt, which replaces the field's default of now; id still comes
    // from its field initializer, and status always starts as SCHEDULED.
    @Builder
    public ScheduledAction(
            @NonNull Instant scheduledAt,
            @NonNull ActionType type,
            @NonNull User createdBy,
            @NonNull Instant createdAt,
            @NonNull @NotEmpty Device device,
            @NonNull ScheduledActionRequest scheduledActionRequest) {
        this.scheduledAt = scheduledAt;
        this.type = type;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.device = device;
        this.status = Status.SCHEDULED;
        this.request = scheduledActionRequest;
    }

    // A null id is rejected before anything changes; the timestamp and request id are then written
    // before setStatus checks that the action is still SCHEDULED.
    public void markStarted(UUID startedRequest) {
        if (startedRequest == null) {
            throw new IllegalArgumentException("Started request ID cannot be null");
        }
        setProcessedAt(Instant.now());
        setStartedRequest(startedRequest);
        setStatus(Status.TRIGGERED);
    }

    // skipReason is not checked here and may be stored as null.
    public void markSkipped(SkipReason skipReason) {
        setProcessedAt(Instant.now());
        setStatus(Status.SKIPPED);
        setSkipReason(skipReason);
    }

    public void markMissed() {
        setProcessedAt(Instant.now());
        setStatus(Status.MISSED);
    }

    public void markCancelled() {
        setProcessedAt(Instant.now());
        setStatus(Status.CANCELED);
    }

    // Because this private method exists, Lombok generates no package setter for status, so every
    // status change passes this guard; for example, calling markMissed on a TRIGGERED action
    // throws IllegalStateException.
    private void setStatus(Status status) {
        if (this.status != Status.SCHEDULED) {
            throw new IllegalStateException("Cannot chance status of action if not scheduled. Current status [" + this.status + "]");
        }
        this.status = status;
    }

    private void setProcessedAt(Instant processedAt) {
        this.processedAt = processedAt;
    }

    private void setStartedRequest(UUID startedRequest) {
        this.startedRequest = startedRequest;
    }
}
