/*
 * Persists one configuration restore run as a read-only JSON:API resource: who created it and
 * when, when it started and finished, counters for total, finished and failed updates, target
 * address and fqdn lists, a cause and a status. The public constructor fills only id, creation
 * time and creator, and the others start null or zero. All Lombok setters are private, so nothing
 * outside the class gets a setter method. The package-private no-argument constructor leaves every
 * field empty.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = ConfigRestoreRequest.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "configRestoreRequests")
@Permissions(get = @RequiresPermissions("config_restores:read"))
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class ConfigRestoreRequest {
	public static final String COLLECTION_NAME = "config_restore_requests";
	
	@Id
	@JsonApiId
	@Setter(AccessLevel.PRIVATE)
	UUID id;
	
	@Setter(AccessLevel.PRIVATE)
	Instant createdAt;
	
	/**
	 * Stored as the user's id only. JSON output uses the UserLabel view, and the JSON:API relation
	 * carries just the id.
	 */
	@Reference(idOnly = true)
	@NonNull
	@JsonSerialize(as = UserLabel.class)
	@JsonApiRelation(serialize = SerializeType.ONLY_ID)
	@Setter(AccessLevel.PRIVATE)
	User createdBy;
	
	@Setter(AccessLevel.PRIVATE)
	Instant startedAt, finishedAt;
	
	/**
	 * These counts start at zero, and nothing here keeps finished plus failed within the total.
	 */
	@Setter(AccessLevel.PRIVATE)
	int totalUpdatesCount, finishedUpdatesCount, failedUpdatesCount;

	@Setter(AccessLevel.PRIVATE)
	List<String> connectionAddress, fqdn;
	
	@Setter(AccessLevel.PRIVATE)
	String causedBy;
	
	@Setter(AccessLevel.PRIVATE)
	RequestStatus status;

	/**
	 * Constructs basic, unstarted configuration restore request created by given user.
	 * @param createdBy user whom created restore request
	 */
	public ConfigRestoreRequest(@NonNull final User createdBy) {
		this.createdBy = createdBy;
		// Each request gets a new random id, so two requests from one user at the same instant
		// still have different keys.
		this.id = UUID.randomUUID();
		this.createdAt = Instant.now();
	}
}
