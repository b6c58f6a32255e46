/*
 * Response object holding a list of RRD definitions. @ConstructorProperties lets a JSON mapper
 * build it through its single constructor by property name.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.RrdDefinition;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Value;

@Value
public class RrdDefinitionsResponse {
    List<RrdDefinition> definitions;

    @ConstructorProperties("definitions")
    public RrdDefinitionsResponse(List<RrdDefinition> definitions) {
        this.definitions = definitions;
    }
}
