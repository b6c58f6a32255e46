/*
 * Converts public keys between Java PublicKey objects and single-line OpenSSH text using Apache
 * SSHD, and limits accepted keys to RSA and EdDSA. Every failure is rethrown as
 * IllegalArgumentException.
 */
package com.selleza.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import net.i2p.crypto.eddsa.EdDSAPublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryDecoder;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;

public interface SshFormatKeyUtils {
    static String toOpenSSHFormat(PublicKey publicKey) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePublicKey(publicKey, "", baos);

            // The bytes are decoded with the platform default charset.
            return new String(baos.toByteArray());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot convert key.", e);
        }
    }

    static PublicKey fromOpenSSHFormat(String fromDBObject) {
        try {
            final PublicKeyEntry keyEntry = PublicKeyEntry.parsePublicKeyEntry(fromDBObject);

            // The decoder is chosen by the key type named in the parsed line, so the text decides
            // the resulting key class.
            final PublicKeyEntryDecoder<?, ?> publicKeyEntryDecoder = KeyUtils.getPublicKeyEntryDecoder(keyEntry.getKeyType());

            return publicKeyEntryDecoder.decodePublicKey(null, keyEntry.getKeyType(), keyEntry.getKeyData(), null);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot decode key.", e);
        }
    }

    /**
     * Returning normally means the key is EdDSA or RSA; any other type, including null, throws.
     */
    static void ensureKeyAlgorithmSupported(PublicKey key) {
        if (key instanceof EdDSAPublicKey) {
            return;
        }

        if (key instanceof RSAPublicKey) {
            return;
        }

        throw new IllegalArgumentException("Provided public key is not supported. Only RSA and EdDSA keys supported.");
    }

    /**
     * Text that cannot be decoded fails with Cannot decode key before the algorithm check is
     * reached.
     */
    static void ensureKeyAlgorithmSupported(String publicKey) {
        ensureKeyAlgorithmSupported(fromOpenSSHFormat(publicKey));
    }
}
