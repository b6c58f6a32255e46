/*
 * Holds one stored username and password for a device, with who created it and when, as a Morphia
 * entity that Crnk also serves as a JSON:API resource. The four-argument constructor builds new
 * credentials: it assigns a random id and the current time, and wraps the plain password in a
 * Secret. The six-argument constructor, the package-private setters and the no-argument
 * constructor set stored values directly. Equality and hashing use only the id.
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

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Stored in the proxy_credentials collection; as a JSON:API type, reading it needs the
 * "direct_view:read" permission that guards the proxy credentials' REST resource.
 */
@Entity(value = ProxyCredentials.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "proxyCredentials")
@Permissions(get = @RequiresPermissions("direct_view:read"))
public class ProxyCredentials implements HasDeviceReference{
    public static final String COLLECTION_NAME = "proxy_credentials";
    public static final String DEVICE_PROP = "device";

    @Id @JsonApiId
    UUID id;
    Instant createdAt;

    /**
     * Morphia stores only the referenced device's id and Crnk emits only the relation id. Jackson
     * writes the value through the DeviceLabel type instead of the full Device. The createdBy
     * field below follows the same pattern with UserLabel.
     */
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NotNull
    Device device;

    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NotNull
    User createdBy;

    @Size(min=1, max=256)
    String username;

    @Valid
    @NotNull
    Secret password;

    @ConstructorProperties({"device","createdBy","username","password"})
    public ProxyCredentials(Device device, User createdBy, String username, String password) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.device = device;
        this.createdBy = createdBy;
        this.username = username;
        // The raw string goes into a Secret here, and getPassword returns that Secret, not the
        // string.
        this.password = new Secret(password);
    }

    public String getUsername() {
        return username;
    }

    public Secret getPassword() {
        return password;
    }

    public UUID getId() {
        return id;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    @Override
    public Device getDevice() {
        return device;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ProxyCredentials)) return false;
        final ProxyCredentials other = (ProxyCredentials) o;
        // canEqual lets a subclass refuse equality, which keeps equals symmetric. Beyond that, two
        // credentials are equal exactly when their ids match, whatever their other fields hold.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ProxyCredentials;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // With a null id the result is 1 * 59 + 43 = 102; otherwise it is 59 plus the UUID's hash,
        // which agrees with equals because both look only at the id.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }

    // The password is left out on purpose
    @Override
    public String toString() {
        return "ProxyCredentials(id=" + getId() + ", createdAt=" + getCreatedAt() + ", device=" + getDevice()
                + ", createdBy=" + getCreatedBy() + ", username=" + getUsername() + ")";
    }

    void setId(UUID id) {
        this.id = id;
    }

    void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    void setUsername(String username) {
        this.username = username;
    }

    void setPassword(Secret password) {
        this.password = password;
    }

    ProxyCredentials() {
    }

    /**
     * Unlike the four-argument constructor, this one generates nothing and takes an already built
     * Secret. Every value, including a null id or time, is stored exactly as passed.
     */
    @ConstructorProperties({"id","createdAt","device","createdBy","username","password"})
    public ProxyCredentials(UUID id, Instant createdAt, Device device, User createdBy, String username, Secret password) {
        this.id = id;
        this.createdAt = createdAt;
        this.device = device;
        this.createdBy = createdBy;
        this.username = username;
        this.password = password;
    }
}
