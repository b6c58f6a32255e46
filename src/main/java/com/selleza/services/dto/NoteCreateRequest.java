package com.selleza.services.dto;

import java.beans.ConstructorProperties;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

@Value
public class NoteCreateRequest {
    @NotEmpty
    String content;

    @ConstructorProperties({"content"})
    public NoteCreateRequest(String content) {
        this.content = content;
    }
}
