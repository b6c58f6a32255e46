package com.selleza.storage.converters;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * Stores an IP address as its textual form, e.g. "192.0.2.1" or "2001:db8::1". Decoding parses the
 * literal and never does a name lookup.
 */
public class InetAddressCodec implements Codec<InetAddress> {

    @Override
    public InetAddress decode(BsonReader reader, DecoderContext decoderContext) {
        return InetAddresses.forString(reader.readString());
    }

    @Override
    public void encode(BsonWriter writer, InetAddress value, EncoderContext encoderContext) {
        writer.writeString(InetAddresses.toAddrString(value));
    }

    @Override
    public Class<InetAddress> getEncoderClass() {
        return InetAddress.class;
    }
}
