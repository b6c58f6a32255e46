/*
 * Records one rule update sent to one device, stored by Morphia in the rules_updates collection
 * and exposed as a JSON:API resource. It is built in one of two ways. The first takes an explicit
 * rule change list and the rules in place before. The second syncs with a rule collection from
 * master rules and sync options, and leaves the change lists empty. Every public construction path
 * starts in REQUESTED status, and the mark methods then move the status and stamp times.
 * getRulesUpdateStrategy passes this instance to an OS-specific strategy built by the given
 * factory.
 */
package com.selleza.storage.entities;

import com.selleza.rules.Rule;
import com.selleza.rules.RuleChange;
import com.selleza.rules.RuleChangeList;
import com.selleza.rules.RuleCollectionSynchronizationOptions;
import com.selleza.security.Permissions;
import com.selleza.services.dto.AliasOrRuleUpdateFailure;
import com.selleza.services.strategies.RulesUpdateStrategy;
import com.selleza.services.strategies.RulesUpdateStrategyFactory;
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
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

import scala.jdk.javaapi.CollectionConverters;

@Entity(value = RulesUpdate.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "rulesUpdates")

// Access permissions
@Permissions(get = @RequiresPermissions("rules_updates:read"))
@EqualsAndHashCode(of = {"id"})
public class RulesUpdate implements HasDeviceReference {
    // The property-name constants match the device and createdBy field names.
    public static final String COLLECTION_NAME = "rules_updates";
    public static final String DEVICE_PROP = "device";
    public static final String CREATED_BY_PROP = "createdBy";

    // Per-update and request-handling statuses share one enum; within this class only REQUESTED,
    // STARTED, NOT_APPLICABLE, REJECTED and values passed to markFinishedWithStatus are set.
    public enum RulesUpdateStatus {
        // Initial
        REQUESTED,
        STARTED,
        SUCCESSFUL,
        FAILED,
        DEVICE_NOT_REACHABLE,
        INTERRUPTED,
        // Other
        NOT_APPLICABLE,
        // Request handling
        REQUEST_WAITING,
        REQUEST_IN_PROGRESS,
        REQUEST_FINISHED,
        REQUEST_FINISHED_ERRORS,
        REJECTED
    }

    // Holds why an update ended as REJECTED; markRejected records it.
    public enum RulesUpdateRejectionReason {
        FIREWALL_UPDATES_DISABLED_GLOBALLY,
        FIREWALL_UPDATES_DISABLED_FOR_DEVICE,
        VERSION_NOT_SUPPORTED
    }

    // The field initializer gives every instance a random id, and equals and hashCode compare only
    // this id.
    @Id
    @JsonApiId
    @Getter
    UUID id = UUID.randomUUID();
    // Morphia version field used for optimistic locking; it is kept out of JSON.
    @Version
    @Getter
    @JsonIgnore
    Long version;
    @Getter
    Instant createdAt = Instant.now();
    // The user, device and request references are stored by id only and serialize as a label or a
    // relation id rather than the full document.
    @Getter
    @NonNull
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    User createdBy;
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "rulesUpdates")
    @Getter
    @Reference(idOnly = true)
    Device device;
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Getter
    @Reference(idOnly = true)
    RulesUpdateRequest request;
    @Getter
    @Setter
    RulesUpdateStatus status;
    @Getter
    @Setter
    RulesUpdateRejectionReason rejectionReason;
    // startedAt and finishedAt have private setters, so only the mark methods change them.
    @Setter(AccessLevel.PRIVATE)
    @Getter
    Instant startedAt;
    @Setter(AccessLevel.PRIVATE)
    @Getter
    Instant finishedAt;
    // Only markNotApplicable sets this; other outcomes leave it null.
    @Setter(AccessLevel.PRIVATE)
    @Getter
    AliasOrRuleUpdateFailure failure;

    // The builder path fills changes and previousRules, while the collection-sync constructor
    // fills masterRules, syncOptions, collectionId and collectionName.
    @Setter(AccessLevel.PRIVATE)
    @Getter
    List<RuleChange> changes;
    @Setter(AccessLevel.PRIVATE)
    @Getter
    List<Rule> previousRules;
    @Setter(AccessLevel.PRIVATE)
    @Getter
    List<Rule> masterRules;
    @Setter(AccessLevel.PRIVATE)
    @Getter
    RuleCollectionSynchronizationOptions syncOptions;
    @Setter(AccessLevel.PRIVATE)
    @Getter
    UUID collectionId;
    @Setter(AccessLevel.PRIVATE)
    @Getter
    String collectionName;

    // Converts the Scala change sequence inside RuleChangeList to a Java list before delegating,
    // so changes must not be null; masterRules and the collection fields stay null here.
    @lombok.Builder
    public RulesUpdate(User createdBy, Device device, RuleChangeList changes, List<Rule> previousRules, RulesUpdateRequest request) {
        this(createdBy, device, CollectionConverters.asJava(changes.changes()), previousRules, request);
    }
    // Every public constructor reaches this, so each new update starts as REQUESTED.
    private RulesUpdate(User createdBy, Device device, List<RuleChange> changes, List<Rule> previousRules, RulesUpdateRequest request) {
        this.createdBy = createdBy;
        this.device = device;
        this.changes = changes;
        this.previousRules = previousRules;
        this.status = RulesUpdateStatus.REQUESTED;
        this.request = request;
    }
    // Passes immutable empty lists for changes and previousRules, so adding to either later throws
    // UnsupportedOperationException.
    public RulesUpdate(User createdBy, Device device, RulesUpdateRequest request, List<Rule> masterRules, RuleCollectionSynchronizationOptions syncOptions, UUID collectionId, String collectionName) {
        this(createdBy, device, Collections.emptyList(), Collections.emptyList(), request);
        this.masterRules = masterRules;
        this.syncOptions = syncOptions;
        this.collectionId = collectionId;
        this.collectionName = collectionName;
    }
    // Only the id and createdAt initializers run; status and all references stay null.
    protected RulesUpdate(){}

    // Throws IllegalStateException for a null or unsupported OS; device itself must be non-null
    // because getOs() is called on it directly.
    @JsonIgnore
    public RulesUpdateStrategy getRulesUpdateStrategy(RulesUpdateStrategyFactory factory) {
        if (this.device.getOs() == null)
            throw new IllegalStateException("Cannot get OS update strategy for unknown OS.");

        switch (this.device.getOs()) {
            // OPNsense and SelleZaFirewall share the OPNsense strategy; pfSense has its own. Any
            // other OS throws, so a new OS value needs a case here.
            case OPNsense:
            case SelleZaFirewall:
                return factory.createOpnsenseRulesUpdateStrategy(this);
            case pfSense:
                return factory.createPfSenseRulesUpdateStrategy(this);
            default:
                throw new IllegalStateException("Cannot get OS update strategy for unsupported OS[" + this.device.getOs() + "].");
        }
    }

    // Leaves finishedAt, failure and rejectionReason as they were.
    public void markStarted() {
        startedAt = Instant.now();
        status = RulesUpdateStatus.STARTED;
    }

    // Accepts any status, including non-final ones, and always overwrites finishedAt with the
    // current time.
    public void markFinishedWithStatus(RulesUpdateStatus status) {
        finishedAt = Instant.now();
        this.status = status;
    }

    // Sets the status and finish time first, then attaches the failure that explains why the
    // update did not apply.
    public void markNotApplicable(AliasOrRuleUpdateFailure failure) {
        markFinishedWithStatus(RulesUpdateStatus.NOT_APPLICABLE);
        this.failure = failure;
    }

    // Gives the same status and finish time as markFinishedWithStatus(REJECTED) and also stores
    // the reason.
    public void markRejected(RulesUpdateRejectionReason rejectionReason) {
        this.status = RulesUpdateStatus.REJECTED;
        this.rejectionReason = rejectionReason;
        this.finishedAt = Instant.now();
    }
}
