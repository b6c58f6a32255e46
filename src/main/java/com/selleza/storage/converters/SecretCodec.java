/*
 * Stores a Secret as a single BSON binary value. The byte conversion goes to one of two
 * strategies, chosen once at construction: plain text when no password is given, encryption
 * otherwise.
 */
package com.selleza.storage.converters;

import com.selleza.storage.entities.Secret;

import org.apache.commons.lang3.ArrayUtils;
import org.bson.BsonBinary;
import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class SecretCodec implements Codec<Secret> {

    private final ActualSecretCodec actualConverter;

    /**
     * A null or zero-length password selects plain text. ArrayUtils.toPrimitive unboxes the
     * characters and throws NullPointerException if any element is null.
     */
    public SecretCodec(Character[] password, boolean encryptionCachingEnabled) {
        if (ArrayUtils.isEmpty(password)) {
            actualConverter = new PlainTextSecretCodec();
        } else {
            actualConverter =
                    new EncryptionSecretCodec(
                            ArrayUtils.toPrimitive(password),
                            encryptionCachingEnabled);
        }
    }

    @Override
    public Secret decode(BsonReader reader, DecoderContext decoderContext) {
        // Expects the current value to be binary; any other BSON type makes the reader throw.
        byte[] bytes = reader.readBinaryData().getData();
        return actualConverter.decode(bytes);
    }

    @Override
    public void encode(BsonWriter writer, Secret value, EncoderContext encoderContext) {
        byte[] binaryData = actualConverter.encode(value);
        writer.writeBinaryData(new BsonBinary(binaryData));
    }

    @Override
    public Class<Secret> getEncoderClass() {
        return Secret.class;
    }

}
