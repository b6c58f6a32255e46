/*
 * Immutable request body for adding a note, whose text must be non-empty and at most 4096
 * characters.
 */
package com.selleza.services.dto;

import java.beans.ConstructorProperties;

import javax.validation.constraints.Size;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

@Value
public class NoteCreateRequest {
    @NotEmpty
    @Size(max = 4096)
    String content;

    @ConstructorProperties({"content"})
    public NoteCreateRequest(String content) {
        this.content = content;
    }
}
