/*
 * Rejects an empty or blank MongoDB connection string, then lets the driver's ConnectionString
 * parser judge the rest. A parse failure is rethrown as a ValidationException with the driver's
 * message and cause.
 */
package com.selleza.app.configuration;

import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.mongodb.ConnectionString;

/**
 * Accepts what the MongoDB driver accepts as a connection string (mongodb:// or mongodb+srv://).
 */
public class MongoClientUriValidator implements Validator<String> {

    @Override
    public void validate(String name, String value) throws ValidationException {
        if (value == null || value.isBlank()) {
            throw new ValidationException("Parameter " + name + " must not be empty.");
        }
        try {
            // Built only so the driver parses the string; the object is discarded.
            new ConnectionString(value);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Parameter " + name + " is not a correct MongoDB URI: " + e.getMessage(), e);
        }
    }
}
