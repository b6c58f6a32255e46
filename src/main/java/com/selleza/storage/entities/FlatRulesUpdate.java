/*
 * Extends RulesUpdate with a connection address, fqdn, causedBy text and a RemoteConfiguration,
 * mapped by Morphia to the flat_rules_updates collection without a stored discriminator. Crnk
 * publishes it as the JSON:API type flatRulesUpdates, and only reads are guarded, with
 * rules_updates:read. Accessors are plain field reads and writes. Equality, hashing and toString
 * are spelled out by hand over the four local fields only, ignoring everything inherited from
 * RulesUpdate.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = FlatRulesUpdate.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "flatRulesUpdates")
@Permissions(
    get = @RequiresPermissions("rules_updates:read")
)
public class FlatRulesUpdate extends RulesUpdate {
    /**
     * Same value the Entity annotation uses, exposed for code that must address the collection by
     * name.
     */
    public static final String COLLECTION_NAME = "flat_rules_updates";

    ConnectionAddress connectionAddress;
    String fqdn;
    String causedBy;
    RemoteConfiguration remoteConfig;

    public ConnectionAddress getConnectionAddress() {
        return this.connectionAddress;
    }

    public String getFqdn() {
        return this.fqdn;
    }

    public String getCausedBy() {
        return this.causedBy;
    }

    public RemoteConfiguration getRemoteConfig() {
        return this.remoteConfig;
    }

    public void setConnectionAddress(ConnectionAddress connectionAddress) {
        this.connectionAddress = connectionAddress;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public void setCausedBy(String causedBy) {
        this.causedBy = causedBy;
    }

    public void setRemoteConfig(RemoteConfiguration remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public String toString() {
        return "FlatRulesUpdate(connectionAddress=" + this.getConnectionAddress() + ", fqdn=" + this.getFqdn() + ", causedBy=" + this.getCausedBy() + ", remoteConfig=" + this.getRemoteConfig() + ")";
    }

    /**
     * Compares field by field, null-safely: both null counts as a match, one null as a mismatch,
     * and the first differing field returns false without checking the rest. remoteConfig relies
     * on RemoteConfiguration's own equals.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FlatRulesUpdate)) return false;
        final FlatRulesUpdate other = (FlatRulesUpdate) o;
        // Delegating the type check to other.canEqual lets a subclass opt out of equality with
        // this class, so that a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) return false;
        final Object this$connectionAddress = this.getConnectionAddress();
        final Object other$connectionAddress = other.getConnectionAddress();
        if (this$connectionAddress == null ? other$connectionAddress != null : !this$connectionAddress.equals(other$connectionAddress))
            return false;
        final Object this$fqdn = this.getFqdn();
        final Object other$fqdn = other.getFqdn();
        if (this$fqdn == null ? other$fqdn != null : !this$fqdn.equals(other$fqdn)) return false;
        final Object this$causedBy = this.getCausedBy();
        final Object other$causedBy = other.getCausedBy();
        if (this$causedBy == null ? other$causedBy != null : !this$causedBy.equals(other$causedBy)) return false;
        final Object this$remoteConfig = this.getRemoteConfig();
        final Object other$remoteConfig = other.getRemoteConfig();
        if (this$remoteConfig == null ? other$remoteConfig != null : !this$remoteConfig.equals(other$remoteConfig))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof FlatRulesUpdate;
    }

    /**
     * Mirrors equals over the same four fields with multiplier 59 and 43 for null; an all-null
     * instance hashes to 21100921 after the fourth step.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $connectionAddress = this.getConnectionAddress();
        result = result * PRIME + ($connectionAddress == null ? 43 : $connectionAddress.hashCode());
        final Object $fqdn = this.getFqdn();
        result = result * PRIME + ($fqdn == null ? 43 : $fqdn.hashCode());
        final Object $causedBy = this.getCausedBy();
        result = result * PRIME + ($causedBy == null ? 43 : $causedBy.hashCode());
        final Object $remoteConfig = this.getRemoteConfig();
        result = result * PRIME + ($remoteConfig == null ? 43 : $remoteConfig.hashCode());
        return result;
    }
}
