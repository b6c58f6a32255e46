/*
 * Describes one alias update request, stored in MongoDB through Morphia and exposed as a JSON:API
 * resource that needs the alias_updates:read permission to read. It records who created the
 * request, its timing, its progress counts, its targets (connection addresses and FQDNs), its
 * cause and its status. The public constructor, and the builder that wraps it, give a new request
 * a random id, the current creation time, zero counts, null timing and targets, and
 * REQUEST_WAITING status. Lombok generates only private setters, so fields change through direct
 * access from the same package.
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
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * useDiscriminator = false stores documents without a class-name discriminator field.
 */
@Entity(value = AliasUpdateRequest.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@JsonAutoDetect
@JsonApiResource(type = "aliasUpdateRequests")
@Permissions(get = @RequiresPermissions("alias_updates:read"))
@Getter
@Setter(AccessLevel.PRIVATE)
@ToString
@EqualsAndHashCode(of = {"id", "createdAt", "createdBy", "startedAt", "finishedAt", "totalUpdatesCount", "finishedUpdatesCount", "failedUpdatesCount", "connectionAddress", "fqdn", "causedBy", "status"})
public class AliasUpdateRequest {
    public final static String COLLECTION_NAME = "alias_update_requests";

    // The same UUID serves as the MongoDB document id and the JSON:API resource id.
    @Id
    @JsonApiId
    UUID id;
    Instant createdAt;

    // JSON output renders the creator as a UserLabel, the JSON:API relation carries only its id,
    // and Morphia stores only the referenced id.
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    User createdBy;

    Instant startedAt;
    Instant finishedAt;

    // The three counts start at zero, and nothing in this class changes them afterwards.
    int totalUpdatesCount;
    int finishedUpdatesCount;
    int failedUpdatesCount;

    List<String> connectionAddress;
    List<String> fqdn;
    String causedBy;
    RequestStatus status;

    // Every new request gets a fresh random id and the current time, so two requests built for the
    // same user are still unequal.
    public AliasUpdateRequest(User createdBy) {
        id = UUID.randomUUID();
        createdAt = Instant.now();
        this.createdBy = createdBy;
        startedAt = null;
        finishedAt = null;
        totalUpdatesCount = 0;
        finishedUpdatesCount = 0;
        failedUpdatesCount = 0;
        connectionAddress = null;
        fqdn = null;
        causedBy = null;
        status = RequestStatus.REQUEST_WAITING;
    }

    public static AliasUpdateRequestBuilder builder() {
        return new AliasUpdateRequestBuilder();
    }

    // The package-private no-argument constructor lets mapping frameworks create instances and
    // fill the fields themselves.
    AliasUpdateRequest() {}

    public static class AliasUpdateRequestBuilder {
        private User createdBy;

        AliasUpdateRequestBuilder() {
        }

        public AliasUpdateRequestBuilder createdBy(User createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        /**
         * The builder sets only createdBy, and a null creator is passed through unchanged.
         */
        public AliasUpdateRequest build() {
            return new AliasUpdateRequest(createdBy);
        }

        public String toString() {
            return "AliasUpdateRequest.AliasUpdateRequestBuilder(createdBy=" + this.createdBy + ")";
        }
    }
}
