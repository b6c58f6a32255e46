/*
 * Extends ScheduledAction with the same four extra fields as the rules-update class: connection
 * address, fqdn, causedBy and a RemoteConfiguration. Morphia maps it to flat_scheduled_actions
 * with useDiscriminator off, Crnk serves it as the JSON:API type flatScheduledActions, and the
 * Permissions annotation sets only a get rule requiring scheduled_actions:read. The hand-written
 * equals, hashCode and toString read these fields through the getters and never consult
 * ScheduledAction's fields.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = FlatScheduledAction.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "flatScheduledActions")
@Permissions(
    get = @RequiresPermissions("scheduled_actions:read")
)
public class FlatScheduledAction extends ScheduledAction {
    /**
     * Matches the collection named in the Entity annotation above; kept public so callers can
     * refer to it.
     */
    public static final String COLLECTION_NAME = "flat_scheduled_actions";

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

    /**
     * Output lists the four local fields; inherited ScheduledAction state is left out.
     */
    public String toString() {
        return "FlatScheduledAction(connectionAddress=" + this.getConnectionAddress() + ", fqdn=" + this.getFqdn() + ", causedBy=" + this.getCausedBy() + ", remoteConfig=" + this.getRemoteConfig() + ")";
    }

    /**
     * Returns true for two instances whose local fields match even when their inherited
     * ScheduledAction fields differ. Each comparison treats null as equal only to null.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FlatScheduledAction)) return false;
        final FlatScheduledAction other = (FlatScheduledAction) o;
        // Without this reverse check, a subclass instance that narrows equality could compare
        // equal from one side but not from the other.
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
        return other instanceof FlatScheduledAction;
    }

    /**
     * Keeps the hashCode contract with equals by folding in exactly the four compared fields:
     * result starts at 1 and becomes result*59 plus the field hash, using 43 where a field is
     * null.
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
