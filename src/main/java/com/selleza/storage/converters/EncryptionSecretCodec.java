/*
 * Turns a Secret into authenticated-encrypted bytes and back. encode takes a salt from
 * saltForEncoding, a fresh IV per call and a key from key(salt). decode reads the salt and IV back
 * out of the stored bytes and asks key(salt) for the matching key, so bytes written under any salt
 * by the same password decode. The version byte is both the stored prefix and GCM additional
 * authenticated data, which binds it into the tag. keysBySalt and encodingSalt are shared between
 * threads and used only when caching is on.
 */
package com.selleza.storage.converters;

import com.selleza.exceptions.SecretEncryptionException;
import com.selleza.storage.entities.Secret;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secrets with AES-256-GCM under a key derived from the encryption password with
 * PBKDF2-HMAC-SHA256 and a random salt. Stored bytes: version (1), salt (16), IV (12), then the
 * ciphertext with its 16-byte tag. Only the same password decrypts them; any other password, or
 * bytes not written by this codec, make decode throw SecretEncryptionException.
 *
 * Deriving a key is slow on purpose. With caching, one salt and key serve all encodes of this
 * instance and derived keys are kept per salt for decoding; without it, every call derives anew.
 */
public class EncryptionSecretCodec implements ActualSecretCodec {
    private static final byte VERSION = 1;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 10_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A clone of the caller's array, so clearing or reusing the caller's array afterwards does not
     * change the keys derived here.
     */
    private final char[] password;
    private final boolean cachingEnabled;
    /**
     * Keyed by the Base64 text of the salt. Entries are never removed, so with caching the map
     * grows by one entry per distinct salt seen.
     */
    private final Map<String, SecretKey> keysBySalt = new ConcurrentHashMap<>();
    /**
     * Created lazily on first encode when caching is on. It is volatile so that the double-checked
     * locking in saltForEncoding publishes the fully filled array to other threads.
     */
    private volatile byte[] encodingSalt;

    public EncryptionSecretCodec(char[] password, boolean cachingEnabled) {
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("Encryption password cannot be empty");
        }
        this.password = password.clone();
        this.cachingEnabled = cachingEnabled;
    }

    @Override
    public byte[] encode(Secret secret) {
        try {
            byte[] salt = saltForEncoding();
            byte[] iv = new byte[IV_LENGTH];
            // GCM must not reuse an IV under one key. With caching every encode shares one salt
            // and therefore one key, so the IV must be random on each call.
            RANDOM.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(TAG_BITS, iv));
            // Binds the version byte into the tag; decode feeds the same byte, so a ciphertext
            // made under another version value fails authentication.
            cipher.updateAAD(new byte[] {VERSION});
            byte[] encrypted = cipher.doFinal(secret.getValue().getBytes(StandardCharsets.UTF_8));

            // Layout example: a 5-byte UTF-8 secret gives 1 + 16 + 12 + (5 + 16) = 50 bytes, since
            // doFinal appends the 16-byte tag.
            return ByteBuffer.allocate(1 + SALT_LENGTH + IV_LENGTH + encrypted.length)
                    .put(VERSION).put(salt).put(iv).put(encrypted)
                    .array();
        } catch (GeneralSecurityException e) {
            throw new SecretEncryptionException(e);
        }
    }

    @Override
    public Secret decode(byte[] bytes) {
        try {
            // The shortest valid input is 1 + 16 + 12 + 16 = 45 bytes, the encryption of an empty
            // secret. Shorter input or another first byte is rejected before any slow key
            // derivation.
            if (bytes == null || bytes.length < 1 + SALT_LENGTH + IV_LENGTH + TAG_BITS / 8 || bytes[0] != VERSION) {
                throw new GeneralSecurityException("Not an encrypted secret");
            }
            byte[] salt = Arrays.copyOfRange(bytes, 1, 1 + SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(bytes, 1 + SALT_LENGTH, 1 + SALT_LENGTH + IV_LENGTH);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(salt), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(new byte[] {VERSION});
            int offset = 1 + SALT_LENGTH + IV_LENGTH;
            // doFinal verifies the tag; a wrong password or altered bytes raise an
            // AEADBadTagException, which is a GeneralSecurityException and is wrapped below.
            byte[] plain = cipher.doFinal(bytes, offset, bytes.length - offset);

            return new Secret(new String(plain, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new SecretEncryptionException(e);
        }
    }

    private byte[] saltForEncoding() {
        if (!cachingEnabled) {
            return newSalt();
        }
        // Unlocked check first so that later calls skip the lock; the second check inside the lock
        // stops two threads from each creating a salt.
        if (encodingSalt == null) {
            synchronized (this) {
                if (encodingSalt == null) {
                    encodingSalt = newSalt();
                }
            }
        }
        return encodingSalt;
    }

    private static byte[] newSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        return salt;
    }

    private SecretKey key(byte[] salt) throws GeneralSecurityException {
        if (!cachingEnabled) {
            return deriveKey(salt);
        }
        // Arrays use identity equality, so the salt is turned into a string to serve as a map key
        // that matches equal salts.
        String cacheKey = Base64.getEncoder().encodeToString(salt);
        SecretKey key = keysBySalt.get(cacheKey);
        // Two threads missing at once may both derive; the keys are equal, so whichever put lands
        // last is as good as the other.
        if (key == null) {
            key = deriveKey(salt);
            keysBySalt.put(cacheKey, key);
        }
        return key;
    }

    private SecretKey deriveKey(byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
        try {
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } finally {
            // Wipes the spec's internal copy of the password; the field keeps its own copy for
            // later derivations.
            spec.clearPassword();
        }
    }
}
