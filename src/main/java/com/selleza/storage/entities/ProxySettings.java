/*
 * Holds three proxy options: whether proxying is on, which origin URIs are accepted, and whether a
 * missing origin is permitted. The options form an immutable value embedded in Morphia documents
 * and are set only through the constructor. Equality, hashing and toString all read through the
 * getters, so a null list behaves like an empty one.
 */
package com.selleza.storage.entities;

import com.selleza.services.valdation.OriginHostname;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Name;

import java.beans.ConstructorProperties;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;

@Embedded(useDiscriminator = false)
public class ProxySettings {
    private final boolean proxyEnabled;
    @Valid
    private final List<@OriginHostname URI> allowedOrigins;
    private final boolean permitMissingOrigin;

    @ConstructorProperties({"proxyEnabled","allowedOrigins","permitMissingOrigin"})
    public ProxySettings(
            @Name(value = "proxyEnabled") boolean proxyEnabled,
            @Name(value = "allowedOrigins") @Valid List<@OriginHostname URI> allowedOrigins,
            @Name(value = "permitMissingOrigin") boolean permitMissingOrigin) {
        this.proxyEnabled = proxyEnabled;
        // The caller's list is kept, not copied, so later changes the caller makes to it still
        // show through getAllowedOrigins.
        this.allowedOrigins = allowedOrigins;
        this.permitMissingOrigin = permitMissingOrigin;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public List<URI> getAllowedOrigins(){
        if(allowedOrigins == null) return Collections.emptyList();
        // The unmodifiable view blocks writes through the returned list but still reflects changes
        // to the backing list.
        return Collections.unmodifiableList(allowedOrigins);
    }

    public boolean isPermitMissingOrigin() {
        return permitMissingOrigin;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ProxySettings)) return false;
        final ProxySettings other = (ProxySettings) o;
        if (!other.canEqual(this)) return false;
        if (this.isProxyEnabled() != other.isProxyEnabled()) return false;
        if (this.isPermitMissingOrigin() != other.isPermitMissingOrigin()) return false;
        // Both sides come from the getter, which never yields null, so a stored null list and an
        // empty list compare as equal.
        final Object this$allowedOrigins = this.getAllowedOrigins();
        final Object other$allowedOrigins = other.getAllowedOrigins();
        if (this$allowedOrigins == null ? other$allowedOrigins != null
                : !this$allowedOrigins.equals(other$allowedOrigins)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ProxySettings;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isProxyEnabled() ? 79 : 97);
        result = result * PRIME + (this.isPermitMissingOrigin() ? 79 : 97);
        final Object $allowedOrigins = this.getAllowedOrigins();
        // Example with both flags false and no origins: 59 + 97 = 156, then 156 * 59 + 97 = 9301,
        // and since an empty list hashes to 1, 9301 * 59 + 1 = 548760.
        result = result * PRIME + ($allowedOrigins == null ? 43 : $allowedOrigins.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ProxySettings(proxyEnabled=" + isProxyEnabled() + ", allowedOrigins=" + getAllowedOrigins()
                + ", permitMissingOrigin=" + isPermitMissingOrigin() + ")";
    }
}
