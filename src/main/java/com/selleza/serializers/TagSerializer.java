/*
 * Writes each Tag as a bare JSON string taken from getValue, the same text TagDeserializer turns
 * back into a Tag, so a tag round-trips unchanged through JSON.
 */
package com.selleza.serializers;

import com.selleza.storage.entities.Tag;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a {@link Tag} as its plain value, e.g. "office".
 */
public class TagSerializer extends StdSerializer<Tag> {

    public TagSerializer() {
        super(Tag.class);
    }

    @Override
    public void serialize(Tag tag, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(tag.getValue());
    }
}
