/*
 * Device groups form two levels. At the root is a default group named ALL with no parent, and
 * groups built by the public constructor or re-parented through setParent must sit directly under
 * it. Names must be non-blank, at most 64 characters, and unique across the collection by index.
 * The default group cannot be renamed or re-parented. The version field gives Morphia optimistic
 * locking when the group is saved.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Field;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.IndexOptions;
import dev.morphia.annotations.Indexes;
import dev.morphia.annotations.Name;
import dev.morphia.annotations.Reference;
import dev.morphia.annotations.Version;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiResource;

import java.time.Instant;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = DeviceGroup.COLLECTION_NAME, useDiscriminator = false)
@Indexes({
		@Index(fields = @Field("name"), options = @IndexOptions(unique = true, name = "Unique name of device group")) })
@JsonAutoDetect
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonApiResource(type = "deviceGroups")
@Permissions(get = @RequiresPermissions("device_groups:read"))
public class DeviceGroup {
	public static final String COLLECTION_NAME = "device_groups";

	public static final String ALL_GROUP_NAME = "ALL";

	@Id
	@JsonApiId
	@EqualsAndHashCode.Include
	private UUID id;

	@Version
	@JsonIgnore
	private Long version;

	private Instant createdAt;

	@NonNull
	private String name;

	@Reference(idOnly = true)
	@NonNull
	private DeviceGroup parent;

	public DeviceGroup(@NonNull final String name, @NonNull final DeviceGroup parent) {
		// The checks run after the fields are assigned, so an invalid parent or name makes
		// construction throw and no group is returned.
		this(UUID.randomUUID(), null, Instant.now(), name, parent);
		preventDeepNesting(parent);
		checkName(name);
	}

	protected DeviceGroup(@Name("id") final UUID id, @Name("version") final Long version,
			@Name("createdAt") final Instant createdAt, @Name("name") final String name,
			@Name("parent") final DeviceGroup parent) {
		this.id = id;
		this.version = version;
		this.createdAt = createdAt;
		this.name = name;
		this.parent = parent;
	}

	@JsonIgnore
	public boolean isDefault() {
		// A group is the default only if it has no parent and its name is exactly ALL. A group
		// named ALL that has a parent is an ordinary group.
		return parent == null && name.equals(ALL_GROUP_NAME);
	}

	public void setName(final String name) {
		if (this.isDefault()) {
			throw new IllegalArgumentException("Cannot rename the default ALL device group.");
		}
		checkName(name);
		this.name = name;
	}

	public void setParent(final DeviceGroup parent) {
		if (this.isDefault()) {
			throw new IllegalArgumentException("Cannot set parent of the default ALL device group.");
		}
		preventDeepNesting(parent);
		this.parent = parent;
	}

	private static void checkName(final String name) {
		// Length is measured on the untrimmed string, so surrounding spaces count toward the 64
		// limit, while an all-space name is rejected as blank.
		if (name == null || name.trim().isEmpty() || name.length() > 64) {
			throw new IllegalArgumentException("Incorrect name of device group");
		}
	}

	private void preventDeepNesting(final DeviceGroup parent) {
		// Only ALL is accepted as a parent, which keeps nesting one level deep. A null passed from
		// setParent fails here with NullPointerException.
		if (!parent.isDefault()) {
			throw new IllegalArgumentException("Cannot use parent which is not the default ALL device group.");
		}
	}
}
