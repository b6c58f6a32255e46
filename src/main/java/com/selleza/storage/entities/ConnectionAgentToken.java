/*
 * An enrollment token lets devices join a device group a limited number of times before an expiry
 * time, and it can narrow the tunnel port range used. The public constructor checks usages, expiry
 * and port range, then stamps a new id and creation time. The Morphia constructor rebuilds a
 * stored token without those checks. Each enrolled device goes through deviceAdded, which
 * deactivates the token once the count is reached, and canBeUsed combines that flag, the count and
 * the time window. Equality uses the id alone.
 */
package com.selleza.storage.entities;

import com.selleza.exceptions.CannotCreateException;
import com.selleza.security.Permissions;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Name;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = ConnectionAgentToken.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "connectionAgentTokens")
@Permissions(get = @RequiresPermissions("connection_agent_tokens:read"))
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ConnectionAgentToken implements TokenPortRange {
	public static final String COLLECTION_NAME = "connection_agent_tokens";
	
	@Id
	@JsonApiId
	@EqualsAndHashCode.Include
	final UUID id;
	
	final Instant createdAt;
	
	@Reference(idOnly = true)
	@NonNull
	@JsonSerialize(as = UserLabel.class)
	@JsonApiRelation(serialize = SerializeType.ONLY_ID)
	final User createdBy;
	
	final Instant validUntil;
	
	@Reference(idOnly = true)
	@NonNull
	@JsonApiRelation(serialize = SerializeType.ONLY_ID)
	final DeviceGroup deviceGroup;
	
	final int allowedUsages;

	final HashSet<UUID> devicesAdded;

	final String content;

	boolean deactivated;

	final String label;
	
	/**
	 * Defines specified port range from where tunnel ports will be assigned to devices.
	 * Can be null if default range is used.
	 */
	Integer minTunnelPort, maxTunnelPort;

	public ConnectionAgentToken(@NonNull final User createdBy, final Instant validUntil, @NonNull final DeviceGroup deviceGroup,
			final int allowedUsages, final String content, final String label, final Integer minTunnelPort,
			final Integer maxTunnelPort) {
		this.id = UUID.randomUUID();
		this.createdAt = Instant.now();
		if (allowedUsages <= 0) {
			throw new IllegalArgumentException("Usages have to be a positive number.");
		}

		// If validUntil equals createdAt it passes this check, but canBeUsed will then always
		// return false. A null validUntil throws NullPointerException here.
		if (validUntil.isBefore(createdAt)) {
			throw new IllegalArgumentException("ValidUntil has to be in the future.");
		}
		this.createdBy = createdBy;
		this.validUntil = validUntil;
		this.deviceGroup = deviceGroup;
		this.allowedUsages = allowedUsages;
		this.content = content;
		// Because this is a set, adding the same device id twice counts as one usage.
		this.devicesAdded = new HashSet<>();
		this.label = label;

		if (minTunnelPort != null || maxTunnelPort != null) {
			// Both ends are required, and the span must be at least two ports per allowed usage.
			// For example, with allowedUsages 5 the difference must be at least 10, so
			// 20000..20010 passes and 20000..20009 throws.
			if (minTunnelPort == null || maxTunnelPort == null
					|| maxTunnelPort - minTunnelPort < 2 * allowedUsages)
				throw new CannotCreateException("The port range is missing its ends or is too small");
			this.minTunnelPort = minTunnelPort;
			this.maxTunnelPort = maxTunnelPort;
		}
	}

	/**
	 * Constructor used by Morphia when loading the entity.
	 */
	ConnectionAgentToken(@Name("id") final UUID id, @Name("createdAt") final Instant createdAt,
			@Name("createdBy") @NonNull final User createdBy, @Name("validUntil") final Instant validUntil,
			@Name("deviceGroup") @NonNull final DeviceGroup deviceGroup, @Name("allowedUsages") final int allowedUsages,
			@Name("devicesAdded") final HashSet<UUID> devicesAdded, @Name("content") final String content,
			@Name("deactivated") final boolean deactivated, @Name("label") final String label,
			@Name("minTunnelPort") final Integer minTunnelPort,
			@Name("maxTunnelPort") final Integer maxTunnelPort) {
		this.id = id;
		this.createdAt = createdAt;
		this.createdBy = createdBy;
		this.validUntil = validUntil;
		this.deviceGroup = deviceGroup;
		this.allowedUsages = allowedUsages;
		this.devicesAdded = devicesAdded;
		this.content = content;
		this.deactivated = deactivated;
		this.label = label;
		this.minTunnelPort = minTunnelPort;
		this.maxTunnelPort = maxTunnelPort;
	}

	/**
	 * This is a read-only view over the live set, so changes must go through deviceAdded.
	 */
	public Set<UUID> getDevicesAdded() {
		return Collections.unmodifiableSet(devicesAdded);
	}

	public void deviceAdded(final UUID deviceId) {
		this.devicesAdded.add(deviceId);
		// The >= check means the add that fills the last allowed slot is the one that deactivates
		// the token.
		if (this.reachedMaxUsages()) {
			this.deactivate();
		}
	}

	private boolean reachedMaxUsages() {
		return this.devicesAdded.size() >= this.allowedUsages;
	}

	public boolean canBeUsed() {
		final var now = Instant.now();
		// The token is refused after deactivation, once the device count reaches allowedUsages, at
		// or after validUntil, and at exactly createdAt, because isAfter is strict.
		return !this.deactivated && this.devicesAdded.size() < this.allowedUsages && now.isBefore(this.validUntil)
				&& now.isAfter(this.createdAt);
	}

	public void deactivate() {
		this.deactivated = true;
	}

	@Override
	public boolean hasPortRangeSpecified() {
		return minTunnelPort != null && maxTunnelPort != null;
	}
}
