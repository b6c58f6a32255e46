/*
 * Checks a MongoDB database name in three steps: it must not be empty, must be under 64 bytes in
 * UTF-8, and must pass the driver's own name check. The first failure stops the checks with a
 * ValidationException that names the parameter.
 */
package com.selleza.app.configuration;

import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.mongodb.MongoNamespace;

import java.nio.charset.StandardCharsets;

/**
 * Accepts the database names MongoDB accepts: not empty, shorter than 64 bytes, without the
 * characters MongoDB forbids in database names (space, '.', '/', '\\', '"').
 */
public class MongoDatabaseNameValidator implements Validator<String> {

    @Override
    public void validate(String name, String value) throws ValidationException {
        if (value == null || value.isEmpty()) {
            throw new ValidationException("Parameter " + name + " must not be empty.");
        }
        // Bytes are counted, not characters. A 40-character name made of two-byte characters is 80
        // bytes and is rejected.
        if (value.getBytes(StandardCharsets.UTF_8).length >= 64) {
            throw new ValidationException("Parameter " + name + " must be shorter than 64 bytes.");
        }
        try {
            // The driver's check handles the forbidden characters; its message is passed on, and
            // its exception is kept as the cause.
            MongoNamespace.checkDatabaseNameValidity(value);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Parameter " + name + " is not a correct MongoDB database name: " + e.getMessage(), e);
        }
    }
}
