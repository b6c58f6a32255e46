/*
 * Persists one alias change run against a device: who created it, the changes to apply, an
 * optional master alias set with sync options, and its status with start and finish times. A new
 * instance starts as REQUESTED with a random id and creation time. The mark methods then move it
 * through started and finished states and stamp the times. getAliasesUpdateStrategy picks the
 * factory strategy from the device's operating system and version. Equality and hashing rest on
 * the id alone.
 */
package com.selleza.storage.entities;

import com.selleza.aliases.Alias;
import com.selleza.aliases.AliasChange;
import com.selleza.aliases.AliasChangeList;
import com.selleza.aliases.AliasCollectionSynchronizationOptions;
import com.selleza.security.Permissions;
import com.selleza.services.dto.AliasOrRuleUpdateFailure;
import com.selleza.services.dto.OsVersion;
import com.selleza.services.dto.RichOsVersion;
import com.selleza.services.strategies.AliasesUpdateStrategy;
import com.selleza.services.strategies.AliasesUpdateStrategyFactory;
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
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.NonNull;

import org.apache.shiro.authz.annotation.RequiresPermissions;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

/**
 * AliasUpdate documents gather <b>all</b> information pertaining to state, progress and outcome of
 * some {@link AliasUpdateRequest}.
 */
@Entity(value = AliasUpdate.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "aliasUpdates")
@Permissions(get = @RequiresPermissions("alias_updates:read"))
public class AliasUpdate implements SchedulableAction, HasDeviceReference {

    public static final String COLLECTION_NAME = "alias_updates";

    /**
     * Match the names of the createdBy and device fields.
     */
    public static final String CREATED_BY_PROP = "createdBy";
    public static final String DEVICE_PROP = "device";

    /**
     * A fresh random UUID is assigned at construction, so two separately built instances do not
     * compare equal even with the same content.
     */
    @Id @JsonApiId UUID id = UUID.randomUUID();
    @Version @JsonIgnore Long version;
    Instant createdAt = Instant.now();

    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NonNull
    User createdBy;

    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "aliasUpdates")
    @Reference(idOnly = true)
    Device device;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    AliasUpdateRequest request;

    AliasUpdateStatus status;
    AliasUpdateRejectionReason rejectionReason;
    Instant startedAt;
    Instant finishedAt;
    List<AliasChange> changeList;
    AliasOrRuleUpdateFailure failure;
    Set<Alias> masterAliases;
    AliasCollectionSynchronizationOptions synchronizationOptions;

    /**
     * Sets status to REQUESTED and converts the Scala change list to a Java list; a null
     * changeList throws NullPointerException. Master aliases and sync options stay null on this
     * path.
     */
    @Builder
    public AliasUpdate(
            User createdBy,
            Device device,
            AliasChangeList changeList,
            AliasUpdateRequest request) {
        this.createdBy = createdBy;
        this.device = device;
        this.changeList = CollectionConverters.asJava(changeList.changes());
        this.status = AliasUpdateStatus.REQUESTED;
        this.request = request;
    }

    /**
     * Master aliases are stored only together with synchronization options. Options passed without
     * master aliases are not stored, and master aliases without options throw
     * IllegalArgumentException.
     */
    public AliasUpdate(
            User createdBy,
            Device device,
            AliasChangeList changeList,
            AliasUpdateRequest request,
            Set<Alias> masterAliases,
            AliasCollectionSynchronizationOptions synchronizationOptions) {
        this(createdBy, device, changeList, request);
        if (masterAliases != null) {
            if (synchronizationOptions == null) {
                throw new IllegalArgumentException(
                        "Cannot accept alias collection to synchronize "
                                + "when synchronization options are not specified.");
            } else {
                this.masterAliases = masterAliases;
                this.synchronizationOptions = synchronizationOptions;
            }
        }
    }

    /**
     * No-argument constructor for reflective instantiation when documents are loaded; it leaves
     * every field except id and createdAt at its default.
     */
    @SuppressWarnings("unused")
    protected AliasUpdate() {
    }

    /**
     * Chooses the update strategy by device OS: OPNsense depends on the parsed version, pfSense
     * and SelleZaFirewall map directly, and any other OS throws IllegalStateException. Requires
     * device to be set, or the call throws NullPointerException.
     */
    @JsonIgnore
    public AliasesUpdateStrategy getAliasesUpdateStrategy(
            AliasesUpdateStrategyFactory aliasUpdateStrategyFactory) {
        // Checked first because switching on a null enum would throw NullPointerException instead
        // of giving this clearer message.
        if (device.getOs() == null) {
            throw new IllegalStateException("Cannot get OS update strategy for unknown OS.");
        }

        switch (device.getOs()) {
            case OPNsense:
                // we should consider encapsulating this switch-case block inside
                // AliasesUpdateStrategyFactory

                RichOsVersion richOsVersion = RichOsVersion.apply(device);

                // Only a parsed OsVersion of at least 18.7.6 uses the current OPNsense strategy; any
                // other RichOsVersion falls back to the legacy one.
                if (richOsVersion instanceof OsVersion
                        && ((OsVersion) richOsVersion)
                                .isAfterOrEqual(new OsVersion(18, 7, Option.apply(6), Option.empty()))) {
                    // For example, 18.7.6 takes this branch and 18.7.5 takes the legacy one.
                    return aliasUpdateStrategyFactory.createOpnsenseAliasesUpdateStrategy(this);
                } else {
                    return aliasUpdateStrategyFactory.createOpnsenseLegacyAliasesUpdateStrategy(
                            this);
                }
            case pfSense:
                // pfSense gets its strategy without any version check.
                return aliasUpdateStrategyFactory.createPfSenseAliasesUpdateStrategy(this);
            case SelleZaFirewall:
                // SelleZaFirewall shares the current OPNsense strategy without a version check.
                return aliasUpdateStrategyFactory.createOpnsenseAliasesUpdateStrategy(this);
            // Reached by any OS value not listed above.
            default:
                throw new IllegalStateException(
                        "Cannot get OS update strategy for unsupported OS[" + device.getOs() + "].");
        }
    }

    /**
     * Stamps the start time and moves status to STARTED whatever it was before, as no transition
     * is checked.
     */
    public void markStarted() {
        this.startedAt = Instant.now();
        this.status = AliasUpdateStatus.STARTED;
    }

    /**
     * Sets the finish time and the given status without touching startedAt, so a run finished
     * without markStarted keeps a null start time.
     */
    public void markFinishedWithStatus(AliasUpdateStatus status) {
        this.finishedAt = Instant.now();
        this.status = status;
    }

    /**
     * The failure is stored after the status change; finishedAt is stamped here too.
     */
    public void markNotApplicable(AliasOrRuleUpdateFailure failure) {
        markFinishedWithStatus(AliasUpdateStatus.NOT_APPLICABLE);
        this.failure = failure;
    }

    /**
     * Reaches the same end state as markFinishedWithStatus(REJECTED) plus the reason; a rejection
     * reason is stored only through this method or setRejectionReason.
     */
    public void markRejected(AliasUpdateRejectionReason rejectionReason) {
        this.status = AliasUpdateStatus.REJECTED;
        this.rejectionReason = rejectionReason;
        this.finishedAt = Instant.now();
    }

    @Override
    public Device getDevice() {
        return this.device;
    }

    public List<AliasChange> getChangeList() {
        return changeList;
    }

    public AliasUpdateStatus getStatus() {
        return status;
    }

    public AliasUpdateRejectionReason getRejectionReason() {
        return rejectionReason;
    }

    public Set<Alias> getMasterAliases() {
        return masterAliases;
    }

    public AliasCollectionSynchronizationOptions getSynchronizationOptions() {
        return synchronizationOptions;
    }

    @Override
    @JsonIgnore
    public ScheduledAction.ActionType getSchedulableActionType() {
        return ScheduledAction.ActionType.ALIAS_UPDATE;
    }

    /**
     * Equality uses only the id; canEqual lets a subclass that overrides it refuse equality with
     * plain AliasUpdate instances.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AliasUpdate)) return false;
        final AliasUpdate other = (AliasUpdate) o;
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AliasUpdate;
    }

    /**
     * Derived from the id only: 59 times 1 plus the id's hash, or 59 + 43 = 102 when the id is
     * null, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public Long getVersion() {
        return this.version;
    }

    public Instant getCreatedAt() {
        return this.createdAt;
    }

    @NonNull
    public User getCreatedBy() {
        return this.createdBy;
    }

    public AliasUpdateRequest getRequest() {
        return this.request;
    }

    /**
     * Changes status without stamping any time, unlike the mark methods.
     */
    public void setStatus(AliasUpdateStatus status) {
        this.status = status;
    }

    public void setRejectionReason(AliasUpdateRejectionReason rejectionReason) {
        this.rejectionReason = rejectionReason;
    }

    private void setStartedAt(Instant startedAt) {
        this.startedAt = startedAt;
    }

    public Instant getStartedAt() {
        return this.startedAt;
    }

    private void setFinishedAt(Instant finishedAt) {
        this.finishedAt = finishedAt;
    }

    public Instant getFinishedAt() {
        return this.finishedAt;
    }

    private void setChangeList(List<AliasChange> changeList) {
        this.changeList = changeList;
    }

    private void setFailure(AliasOrRuleUpdateFailure failure) {
        this.failure = failure;
    }

    public AliasOrRuleUpdateFailure getFailure() {
        return this.failure;
    }

    private void setMasterAliases(Set<Alias> masterAliases) {
        this.masterAliases = masterAliases;
    }

    private void setSynchronizationOptions(
            AliasCollectionSynchronizationOptions synchronizationOptions) {
        this.synchronizationOptions = synchronizationOptions;
    }

    /**
     * Values are grouped by blank lines in the declaration. The shown code sets only REQUESTED,
     * STARTED, NOT_APPLICABLE and REJECTED directly; other values arrive through
     * markFinishedWithStatus or setStatus.
     */
    public enum AliasUpdateStatus {
        REQUESTED,
        STARTED,
        SUCCESSFUL,
        FAILED,
        DEVICE_NOT_REACHABLE,
        INTERRUPTED,

        VERSION_NOT_SUPPORTED,
        NOT_APPLICABLE,

        REQUEST_WAITING,
        REQUEST_IN_PROGRESS,
        REQUEST_FINISHED,
        REQUEST_FINISHED_ERRORS,

        REJECTED
    }

    /**
     * Stored by markRejected; VERSION_NOT_SUPPORTED here is distinct from the status value of the
     * same name.
     */
    public enum AliasUpdateRejectionReason {
        FIREWALL_UPDATES_DISABLED,
        VERSION_NOT_SUPPORTED
    }
}
