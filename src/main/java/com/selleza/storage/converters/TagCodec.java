/*
 * Stores a Tag as a document holding its value and a lowercase slug derived from it. Reading keeps
 * only the value, so the stored slug never affects the decoded Tag.
 */
package com.selleza.storage.converters;

import com.selleza.storage.entities.Tag;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class TagCodec implements Codec<Tag> {

    @Override
    public Tag decode(BsonReader reader, DecoderContext decoderContext) {
        reader.readStartDocument();

        // Fields are read by name in sequence, so documents must hold value before slug.
        String value = reader.readString("value");
        reader.readString("slug");

        reader.readEndDocument();

        return new Tag(value);
    }

    @Override
    public void encode(BsonWriter writer, Tag tag, EncoderContext encoderContext) {
        writer.writeStartDocument();
        writer.writeString("value", tag.getValue());
        writer.writeString("slug", tag.getValue().toLowerCase());
        writer.writeEndDocument();
    }

    @Override
    public Class<Tag> getEncoderClass() {
        return Tag.class;
    }
}
