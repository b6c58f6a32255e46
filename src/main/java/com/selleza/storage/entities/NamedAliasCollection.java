/*
 * Describes a named set of aliases, stored as one document in the alias_collections store and
 * exposed as the aliasCollections JSON:API resource. The public constructor gives each instance a
 * random id and the current time. After that, only name and collection have public setters; the
 * other fields have private setters. A unique index on name keeps names distinct in the store, and
 * equals and hashCode compare only the id.
 */
package com.selleza.storage.entities;

import com.selleza.aliases.Alias;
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
import java.util.Set;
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
@Entity(value = NamedAliasCollection.COLLECTION_NAME, useDiscriminator = false)
@Indexes(@Index(
        fields = @Field("name"),
        options = @IndexOptions(unique = true, name = "Unique alias collection name")
))
@JsonAutoDetect
@JsonApiResource(type = "aliasCollections")
@Permissions(
        get = @RequiresPermissions("alias_collections:read")
)
public class NamedAliasCollection {

    // Referenced by the entity annotation, so changing this text changes which store collection
    // the class maps to.
    public static final String COLLECTION_NAME = "alias_collections";
    // Must equal the createdBy field's name; renaming that field without updating this string
    // leaves any lookup by this text pointing at nothing.
    public static final String CREATED_BY_PROP = "createdBy";

    @Id
    @JsonApiId
    UUID id;

    // Morphia's version field for optimistic locking; it is left out of JSON, so clients neither
    // see nor send it.
    @Version
    @JsonIgnore
    Long version;

    Instant createdAt;

    // Stored as the user's id only, and written to JSON:API as a relation that carries just that
    // id.
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    User createdBy;

    @Setter
    Set<Alias> collection;

    @Setter
    String name;

    // The set passed in is kept as the same reference, with no copy and no null check, so later
    // changes to it show up here.
    public NamedAliasCollection(User createdBy, Set<Alias> collection, String name) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        this.createdBy = createdBy;
        this.collection = collection;
        this.name = name;
    }

    // Leaves every field null, including id, so two such instances compare equal until an id is
    // set.
    NamedAliasCollection() {
    }
}
