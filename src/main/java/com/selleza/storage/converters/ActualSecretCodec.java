package com.selleza.storage.converters;

import com.selleza.storage.entities.Secret;

/**
 * The byte format a Secret is stored in; SecretCodec wraps the bytes as BSON binary.
 */
public interface ActualSecretCodec {
    byte[] encode(Secret secret);

    Secret decode(byte[] bytes);
}
