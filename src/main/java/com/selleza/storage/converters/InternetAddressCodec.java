/*
 * Maps a javax.mail InternetAddress to and from a single BSON string. encode writes
 * toUnicodeString, which keeps a non-ASCII personal name as readable text instead of MIME-encoding
 * it. decode parses the text again with the InternetAddress(String) constructor.
 */
package com.selleza.storage.converters;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * Stores an e-mail address as its RFC 822 text, with the personal name when there is one, e.g.
 * "Jane Doe &lt;jane@example.org&gt;".
 */
public class InternetAddressCodec implements Codec<InternetAddress> {

    @Override
    public InternetAddress decode(BsonReader reader, DecoderContext decoderContext) {
        String address = reader.readString();
        try {
            return new InternetAddress(address);
        } catch (AddressException e) {
            // Stored text that no longer parses surfaces as an IllegalArgumentException that
            // includes the text and wraps the parse error.
            throw new IllegalArgumentException("Stored e-mail address is not valid: " + address, e);
        }
    }

    @Override
    public void encode(BsonWriter writer, InternetAddress value, EncoderContext encoderContext) {
        writer.writeString(value.toUnicodeString());
    }

    @Override
    public Class<InternetAddress> getEncoderClass() {
        return InternetAddress.class;
    }
}
