/*
 * Stores the set of rule ids restricted for one device, with who last changed it and when, as a
 * Morphia entity that Crnk serves as a JSON:API resource. The public constructor stamps a new id
 * and both times, and records the creator as the first updater. After that, setRuleIds(Set, User)
 * is the only public mutator, and it always restamps updatedBy and updatedAt together. Lombok
 * generates most getters, and equality and hashing use only the id.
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
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Restricted rules of a {@link Device}
 */
@Entity(value = RestrictedRules.COLLECTION_NAME, useDiscriminator = false)
@Indexes(@Index(
        fields = @Field(RestrictedRules.DEVICE_PROP),
        options = @IndexOptions(unique = true, name = "Unique device in restricted rules")
))
@JsonApiResource(type = "restrictedRules")
@Permissions(get = @RequiresPermissions("rules:read"))
public class RestrictedRules implements HasDeviceReference{
    public static final String COLLECTION_NAME = "restricted_rules";
    // DEVICE_PROP names the device field, and the unique index above is built on it, so the
    // collection holds at most one rules document per device.
    public static final String DEVICE_PROP = "device";

    @Id @Getter @JsonApiId
    private UUID id;
    @Getter
    private Instant createdAt;
    @Getter
    private Instant updatedAt;
    @Getter
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    private User updatedBy;
    // opposite names the relation on Device that points back here, so Crnk can link both sides. As
    // with updatedBy, only ids are stored and serialized.
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "restrictedRules")
    @Reference(idOnly = true)
    private Device device;

    @Getter
    private Set<String> ruleIds;

    public RestrictedRules(Device device, Set<String> ruleIds, User createdBy) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        // createdAt and updatedAt come from two separate clock reads, so updatedAt can be slightly
        // later than createdAt even on a new object.
        this.updatedAt = Instant.now();
        this.updatedBy = createdBy;
        this.device = device;
        // The given set is stored as is, not copied, so later changes the caller makes to it alter
        // this object too; setRuleIds behaves the same way.
        this.ruleIds = ruleIds;
    }

    protected RestrictedRules() {}

    @Override
    public Device getDevice() {
        return device;
    }

    public void setRuleIds(Set<String> ruleIds, User updatedBy) {
        this.ruleIds = ruleIds;
        this.updatedBy = updatedBy;
        // Each call stamps a new time even when the set is unchanged, so updatedAt marks the last
        // call, not the last actual change.
        this.updatedAt = Instant.now();
    }

    @Override
    public String toString() {
        return "RestrictedRules(id=" + getId() + ", createdAt=" + getCreatedAt() + ", updatedAt=" + getUpdatedAt()
                + ", updatedBy=" + getUpdatedBy() + ", device=" + getDevice() + ", ruleIds=" + getRuleIds() + ")";
    }

    private void setId(UUID id) {
        this.id = id;
    }

    private void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    private void setUpdatedAt(Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    private void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    private void setDevice(Device device) {
        this.device = device;
    }

    private void setRuleIds(Set<String> ruleIds) {
        this.ruleIds = ruleIds;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RestrictedRules)) return false;
        final RestrictedRules other = (RestrictedRules) o;
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Two rule sets are equal exactly when their ids match, regardless of device or rule ids.
        // canEqual keeps the test symmetric with subclasses.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof RestrictedRules;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }
}
