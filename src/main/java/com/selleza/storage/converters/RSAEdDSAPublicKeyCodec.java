package com.selleza.storage.converters;

import com.selleza.services.SshFormatKeyUtils;

import java.security.PublicKey;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * Stores an RSA or EdDSA public key as its OpenSSH line ("ssh-ed25519 AAAA..."), the same text the
 * queries on publicKey compare with.
 */
public class RSAEdDSAPublicKeyCodec implements Codec<PublicKey> {

    @Override
    public PublicKey decode(BsonReader reader, DecoderContext decoderContext) {
        return SshFormatKeyUtils.fromOpenSSHFormat(reader.readString());
    }

    @Override
    public void encode(BsonWriter writer, PublicKey value, EncoderContext encoderContext) {
        SshFormatKeyUtils.ensureKeyAlgorithmSupported(value);
        writer.writeString(SshFormatKeyUtils.toOpenSSHFormat(value));
    }

    @Override
    public Class<PublicKey> getEncoderClass() {
        return PublicKey.class;
    }
}
