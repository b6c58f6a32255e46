/*
 * Maps a UrlAddressCollection to a BSON array of documents, each holding an address value and its
 * detail, and back again. Decoding also accepts a BSON null, which yields the empty collection,
 * and collects entries into a Java list before converting it to a Scala sequence.
 */
package com.selleza.storage.converters;

import com.selleza.aliases.UrlAddress;
import com.selleza.aliases.UrlAddressCollection;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

import scala.collection.Iterator;
import scala.jdk.javaapi.CollectionConverters;

public class UrlAddressCollectionCodec implements Codec<UrlAddressCollection> {

    @Override
    public UrlAddressCollection decode(BsonReader reader, DecoderContext decoderContext) {
        // Only a stored null is handled here; encoding always writes an array, even an empty one.
        if (reader.getCurrentBsonType() == BsonType.NULL) {
            reader.readNull();
            return UrlAddressCollection.empty();
        }

        reader.readStartArray();

        List<UrlAddress> addresses = new ArrayList<>();

        // Inside an array, readBsonType reports END_OF_DOCUMENT once the last element is consumed.
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            reader.readStartDocument();

            // Each element must be a document with value first and detail second, or the named
            // reads throw.
            String value = reader.readString("value");
            String detail = reader.readString("detail");

            reader.readEndDocument();

            addresses.add(new UrlAddress(value, detail));
        }

        reader.readEndArray();

        return UrlAddressCollection.apply(CollectionConverters.asScala(addresses).toSeq());
    }

    @Override
    public void encode(
            BsonWriter writer, UrlAddressCollection addrCol, EncoderContext encoderContext) {
        writer.writeStartArray();

        Iterator<UrlAddress> iter = addrCol.urls().iterator();
        while (iter.hasNext()) {
            UrlAddress address = iter.next();
            writer.writeStartDocument();
            writer.writeString("value", address.value());
            writer.writeString("detail", address.detail());
            writer.writeEndDocument();
        }

        writer.writeEndArray();
    }

    @Override
    public Class<UrlAddressCollection> getEncoderClass() {
        return UrlAddressCollection.class;
    }
}
