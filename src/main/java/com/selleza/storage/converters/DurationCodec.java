/*
 * Converts a java.time.Duration to and from a BSON subdocument holding its seconds and nanos.
 * decode reads the two fields in any order and skips unknown ones. It then passes both parts to
 * Duration.ofSeconds, which normalises them. encode always writes seconds as int64 and nanos as
 * int32.
 */
package com.selleza.storage.converters;

import java.time.Duration;

import org.bson.BsonInvalidOperationException;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * Stores a Duration as {seconds: long, nanos: int}, the form DbChangelog writes; for example 10
 * minutes is {seconds: 600, nanos: 0}. Numbers stored as int32, int64 or double are all read.
 */
public class DurationCodec implements Codec<Duration> {

    @Override
    public Duration decode(BsonReader reader, DecoderContext decoderContext) {
        // Absent fields stay 0, so an empty document decodes to Duration.ZERO and a document with
        // only seconds is a whole number of seconds.
        long seconds = 0;
        long nanos = 0;

        reader.readStartDocument();
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            String name = reader.readName();
            if ("seconds".equals(name)) {
                seconds = readNumber(reader);
            } else if ("nanos".equals(name)) {
                nanos = readNumber(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.readEndDocument();

        // ofSeconds carries nanos outside 0..999,999,999 into seconds, e.g. seconds 1 with nanos
        // 1,500,000,000 gives 2.5 s. A negative duration comes back as negative seconds plus
        // positive nanos, e.g. -0.5 s is {seconds: -1, nanos: 500000000}.
        return Duration.ofSeconds(seconds, nanos);
    }

    private static long readNumber(BsonReader reader) {
        switch (reader.getCurrentBsonType()) {
            case INT32:
                return reader.readInt32();
            case INT64:
                return reader.readInt64();
            case DOUBLE:
                // The cast drops the fraction toward zero, so a stored 2.7 reads as 2.
                return (long) reader.readDouble();
            default:
                throw new BsonInvalidOperationException("Duration part must be a number, not " + reader.getCurrentBsonType());
        }
    }

    @Override
    public void encode(BsonWriter writer, Duration value, EncoderContext encoderContext) {
        writer.writeStartDocument();
        writer.writeInt64("seconds", value.getSeconds());
        writer.writeInt32("nanos", value.getNano());
        writer.writeEndDocument();
    }

    @Override
    public Class<Duration> getEncoderClass() {
        return Duration.class;
    }
}
