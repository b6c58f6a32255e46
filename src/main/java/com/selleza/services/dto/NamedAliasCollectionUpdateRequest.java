package com.selleza.services.dto;

import com.selleza.aliases.Alias;
import com.selleza.services.valdation.AliasCollectionNameUnique;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Name and aliases of an alias collection. The unique-name check runs where the request is
 * validated, i.e. on create.
 */
@Value
public class NamedAliasCollectionUpdateRequest {
    @NotEmpty
    @AliasCollectionNameUnique
    String name;

    Set<Alias> collection;

    @ConstructorProperties({"name", "collection"})
    public NamedAliasCollectionUpdateRequest(String name, Set<Alias> collection) {
        this.name = name;
        this.collection = collection;
    }
}
