package com.selleza.serializers;

import com.selleza.storage.entities.Tag;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Reads a {@link Tag} from its plain string value; a value that is not a correct tag is refused
 * with the reason Tag gives.
 */
public class TagDeserializer extends StdDeserializer<Tag> {

    public TagDeserializer() {
        super(Tag.class);
    }

    @Override
    public Tag deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if (p.currentToken() != JsonToken.VALUE_STRING) {
            return (Tag) ctxt.handleUnexpectedToken(Tag.class, p);
        }
        final String value = p.getText();
        try {
            return new Tag(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw ctxt.weirdStringException(value, Tag.class, e.getMessage());
        }
    }
}
