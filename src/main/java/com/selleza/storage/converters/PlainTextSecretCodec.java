package com.selleza.storage.converters;

import com.selleza.storage.entities.Secret;

import java.nio.charset.StandardCharsets;

/**
 * Stores the secret unencrypted, as its UTF-8 bytes; used when no encryption password is set.
 */
public class PlainTextSecretCodec implements ActualSecretCodec {

    @Override
    public byte[] encode(Secret secret) {
        return secret.getValue().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Secret decode(byte[] bytes) {
        return new Secret(new String(bytes, StandardCharsets.UTF_8));
    }
}
