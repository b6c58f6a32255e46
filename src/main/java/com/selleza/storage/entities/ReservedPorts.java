/*
 * Records a time-limited reservation of two tunnel ports for one public key, with who made it and
 * when, as a Morphia entity. The public constructor first checks the key's algorithm, then stamps
 * a random id, the current time and an expiry derived from that time. The package-private
 * constructor and protected setters set stored values directly, while the public setters let the
 * expiry and both ports change later. Equality and hashing use only the id.
 */
package com.selleza.storage.entities;

import com.selleza.services.SshFormatKeyUtils;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Field;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.IndexOptions;
import dev.morphia.annotations.Indexes;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.SerializeType;

import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import lombok.NonNull;

/**
 * The unique index lets the collection hold at most one reservation per public key, so storing a
 * second one for the same key is refused by the database.
 */
@Entity(value = ReservedPorts.COLLECTION_NAME, useDiscriminator = false)
@Indexes(@Index(
        fields = @Field("publicKey"),
        options = @IndexOptions(unique = true, name = "unique public key per ports reservation")
))
public class ReservedPorts {
    public static final String COLLECTION_NAME = "connection_agent_reserved_ports";

    @Id
    UUID id;

    Instant createdAt;

    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NonNull
    User createdBy;

    // Expiry of the reservation, one hour after creation
    Instant validUntil;

    PublicKey publicKey;
    int mainTunnelPort;
    int dvTunnelPort;

    ReservedPorts() {
    }

    public ReservedPorts(User createdBy, PublicKey key, int main, int dv) {
        SshFormatKeyUtils.ensureKeyAlgorithmSupported(key);
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        // The expiry is computed from createdAt rather than from a second clock read, so the two
        // are exactly one hour apart; for example, a creation at 10:00:00Z gives 11:00:00Z.
        this.validUntil = this.createdAt.plus(Duration.ofHours(1));
        this.createdBy = createdBy;
        this.mainTunnelPort = main;
        this.dvTunnelPort = dv;
        this.publicKey = key;
    }

    public UUID getId() {
        return id;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    @NonNull
    public User getCreatedBy() {
        return createdBy;
    }

    public Instant getValidUntil() {
        return validUntil;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public int getMainTunnelPort() {
        return mainTunnelPort;
    }

    public int getDvTunnelPort() {
        return dvTunnelPort;
    }

    protected void setId(UUID id) {
        this.id = id;
    }

    protected void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    protected void setCreatedBy(@NonNull User createdBy) {
        // A null user is rejected with a NullPointerException before any assignment, so createdBy
        // stays unchanged on failure.
        if (createdBy == null) {
            throw new NullPointerException("createdBy is marked non-null but is null");
        } else {
            this.createdBy = createdBy;
        }
    }

    protected void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ReservedPorts)) return false;
        final ReservedPorts other = (ReservedPorts) o;
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Two reservations are equal exactly when their ids match, even if their keys or ports
        // differ. canEqual keeps the test symmetric with subclasses.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ReservedPorts;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }

    // This setter is public, unlike the id, time, creator and key setters, so the expiry can be
    // moved without recreating the reservation.
    public void setValidUntil(Instant validUntil) {
        this.validUntil = validUntil;
    }

    public void setMainTunnelPort(int mainTunnelPort) {
        this.mainTunnelPort = mainTunnelPort;
    }

    public void setDvTunnelPort(int dvTunnelPort) {
        this.dvTunnelPort = dvTunnelPort;
    }
}
