/*
 * Describes a named, ordered list of rules for one targetDistro, stored in the rule_collections
 * store with a unique index on name and exposed as the ruleCollections JSON:API resource. It also
 * holds deviceInterfaceBindings, a map from UUID keys to strings that starts empty in every
 * instance made by the public constructor. That constructor assigns a random id and the current
 * time. Rules, name, targetDistro and the map can then be replaced through public setters, while
 * id, version, createdAt and createdBy have only private setters. Equality and hash code use only
 * the id.
 */
package com.selleza.storage.entities;

import com.selleza.rules.Rule;
import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Field;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.IndexOptions;
import dev.morphia.annotations.Indexes;
import dev.morphia.annotations.Reference;
import dev.morphia.annotations.Version;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Getter
@ToString
@Setter(AccessLevel.PRIVATE)
@EqualsAndHashCode(of = "id")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity(value = NamedRuleCollection.COLLECTION_NAME, useDiscriminator = false)
@Indexes(@Index(
        fields = @Field("name"),
        options = @IndexOptions(unique = true, name = "Unique rule collection name")
))
@JsonAutoDetect
@JsonApiResource(type = "ruleCollections")
@Permissions(
        get = @RequiresPermissions("rule_collections:read")
)
public class NamedRuleCollection {

    // Used by the entity annotation, so changing it remaps the class to another store collection.
    public static final String COLLECTION_NAME = "rule_collections";
    // Must stay equal to the createdBy field's name for any lookup by this text to work.
    public static final String CREATED_BY_PROP = "createdBy";

    @Id
    @JsonApiId
    UUID id;

    // Optimistic-locking version managed by Morphia and hidden from JSON.
    @Version
    @JsonIgnore
    Long version;

    Instant createdAt;

    // Persisted as the user's id only and sent over JSON:API as an id-only relation.
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    User createdBy;

    @Setter
    List<Rule> rules;

    @Setter
    String name;

    @Setter
    String targetDistro;

    // The constructor's LinkedHashMap keeps entries in insertion order; a map passed to the setter
    // keeps whatever order its own type gives.
    @Setter
    Map<UUID, String> deviceInterfaceBindings;

    public NamedRuleCollection(User createdBy, List<Rule> rules, String name, String targetDistro) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.createdBy = createdBy;
        // A null argument becomes an empty ArrayList, so rules is non-null right after
        // construction; a non-null list is kept as the same reference, not copied.
        this.rules = rules != null ? rules : new ArrayList<>();
        this.name = name;
        this.targetDistro = targetDistro;
        // Always starts empty because the constructor takes no bindings argument; callers fill it
        // or replace it through the setter.
        this.deviceInterfaceBindings = new LinkedHashMap<>();
    }

    // Unlike the public constructor, leaves rules and the bindings map null along with every other
    // field.
    NamedRuleCollection() {
    }
}
