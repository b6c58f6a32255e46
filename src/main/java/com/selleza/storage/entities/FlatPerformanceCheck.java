/*
 * Extends PerformanceCheck with connection address, hostname, domain, fqdn and tags fields, and is
 * mapped by Morphia to the flat_performance_checks collection with no type discriminator stored.
 * Crnk exposes it as the JSON:API type flatPerformanceChecks, and the Permissions annotation
 * declares only a get rule, requiring performance_check:read. The class itself just holds these
 * five fields behind plain accessors. Its toString, equals and hashCode are written out by hand
 * and cover only the fields declared here, never those inherited from PerformanceCheck.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import dev.morphia.annotations.Entity;

import io.crnk.core.resource.annotations.JsonApiResource;

import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = FlatPerformanceCheck.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "flatPerformanceChecks")
@Permissions(
    get = @RequiresPermissions("performance_check:read")
)
public class FlatPerformanceCheck extends PerformanceCheck {
    /**
     * Public so other code can name the same collection that the Entity annotation maps.
     */
    public static final String COLLECTION_NAME = "flat_performance_checks";
    
    ConnectionAddress connectionAddress;
    String hostname;
    String domain;
    String fqdn;
    Set<Tag> tags;

    public ConnectionAddress getConnectionAddress() {
        return this.connectionAddress;
    }

    public String getHostname() {
        return this.hostname;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getFqdn() {
        return this.fqdn;
    }

    public Set<Tag> getTags() {
        return this.tags;
    }

    public void setConnectionAddress(ConnectionAddress connectionAddress) {
        this.connectionAddress = connectionAddress;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public void setTags(Set<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Prints only the five local fields; nothing from PerformanceCheck appears in the output.
     */
    public String toString() {
        return "FlatPerformanceCheck(connectionAddress=" + this.getConnectionAddress() + ", hostname=" + this.getHostname() + ", domain=" + this.getDomain() + ", fqdn=" + this.getFqdn() + ", tags=" + this.getTags() + ")";
    }

    /**
     * Two checks that differ only in inherited PerformanceCheck fields still compare equal,
     * because only the five local fields are compared, each null-safely: two nulls match, a null
     * against a non-null does not. Tags compare with Set.equals, so element order does not matter.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FlatPerformanceCheck)) return false;
        final FlatPerformanceCheck other = (FlatPerformanceCheck) o;
        // Asking the other object whether it accepts this one keeps equality symmetric when a
        // subclass overrides canEqual to refuse plain FlatPerformanceCheck instances.
        if (!other.canEqual(this)) return false;
        final Object this$connectionAddress = this.getConnectionAddress();
        final Object other$connectionAddress = other.getConnectionAddress();
        if (this$connectionAddress == null ? other$connectionAddress != null : !this$connectionAddress.equals(other$connectionAddress))
            return false;
        final Object this$hostname = this.getHostname();
        final Object other$hostname = other.getHostname();
        if (this$hostname == null ? other$hostname != null : !this$hostname.equals(other$hostname)) return false;
        final Object this$domain = this.getDomain();
        final Object other$domain = other.getDomain();
        if (this$domain == null ? other$domain != null : !this$domain.equals(other$domain)) return false;
        final Object this$fqdn = this.getFqdn();
        final Object other$fqdn = other.getFqdn();
        if (this$fqdn == null ? other$fqdn != null : !this$fqdn.equals(other$fqdn)) return false;
        final Object this$tags = this.getTags();
        final Object other$tags = other.getTags();
        if (this$tags == null ? other$tags != null : !this$tags.equals(other$tags)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof FlatPerformanceCheck;
    }

    /**
     * Folds in the same five fields as equals, so equal objects hash alike; each step multiplies
     * by 59 and adds the field hash, or 43 for null. With every field null the result runs 102,
     * 6061, 357642, 21100921, 1244954382, which still fits in an int; with real hashes the product
     * may overflow and wrap, as Java int arithmetic permits.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $connectionAddress = this.getConnectionAddress();
        result = result * PRIME + ($connectionAddress == null ? 43 : $connectionAddress.hashCode());
        final Object $hostname = this.getHostname();
        result = result * PRIME + ($hostname == null ? 43 : $hostname.hashCode());
        final Object $domain = this.getDomain();
        result = result * PRIME + ($domain == null ? 43 : $domain.hashCode());
        final Object $fqdn = this.getFqdn();
        result = result * PRIME + ($fqdn == null ? 43 : $fqdn.hashCode());
        final Object $tags = this.getTags();
        result = result * PRIME + ($tags == null ? 43 : $tags.hashCode());
        return result;
    }
}
