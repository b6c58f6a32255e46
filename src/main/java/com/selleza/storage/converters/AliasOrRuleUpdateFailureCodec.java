/*
 * Converts an AliasOrRuleUpdateFailure to and from BSON: encode writes each entry of its conflicts
 * map as one string field in a single document, and decode reads those fields back into a HashMap
 * and wraps it. A BSON null maps to a Java null in both directions.
 */
package com.selleza.storage.converters;

import com.selleza.services.dto.AliasOrRuleUpdateFailure;

import java.util.HashMap;
import java.util.Map;

import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * Stores an alias or rule update failure as a flat BSON document of string fields, one per conflict entry,
 * so each key/value pair of the conflicts map maps to one field.
 */
public class AliasOrRuleUpdateFailureCodec implements Codec<AliasOrRuleUpdateFailure> {
    @Override
    public AliasOrRuleUpdateFailure decode(BsonReader reader, DecoderContext decoderContext) {
        // The null value must be consumed with readNull so the reader moves past it before
        // returning.
        if (reader.getCurrentBsonType() == BsonType.NULL) {
            reader.readNull();
            return null;
        }

        HashMap<String, String> map = new HashMap<>();

        reader.readStartDocument();
        while(reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            String name = reader.readName();
            // Every field value is read as a string, so stored fields of any other BSON type
            // cannot be read here.
            String value = reader.readString();

            // If a field name repeats, the later value replaces the earlier one.
            map.put(name, value);
        }
        reader.readEndDocument();

        return new AliasOrRuleUpdateFailure(map);
    }

    @Override
    public void encode(BsonWriter writer, AliasOrRuleUpdateFailure value, EncoderContext encoderContext) {
        if (value == null) {
            writer.writeNull();
            return;
        }

        writer.writeStartDocument();
        // Fields are written in the iteration order of the conflicts map.
        for (Map.Entry<String, String> entry : value.getConflicts().entrySet()) {
            writer.writeString(entry.getKey(), entry.getValue());
        }
        writer.writeEndDocument();
    }

    @Override
    public Class<AliasOrRuleUpdateFailure> getEncoderClass() {
        return AliasOrRuleUpdateFailure.class;
    }
}
