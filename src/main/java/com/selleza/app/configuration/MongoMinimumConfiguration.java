package com.selleza.app.configuration;

/**
 * The settings needed to open the MongoDB client: where the database is and how stored secrets
 * are decrypted.
 */
public interface MongoMinimumConfiguration {

    String getMongoClientUri();

    /**
     * Null or empty when the stored secrets are not encrypted.
     */
    Character[] getEncryptionPassword();

    boolean isEncryptionCachingEnabled();
}
