/*
 * Turns query parameter text into an Instant, accepting ISO-8601 instants or whole epoch seconds,
 * and returns null for blank or unparseable text rather than failing the request.
 */
package com.selleza.app;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import javax.ws.rs.ext.ParamConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * JAX-RS {@link ParamConverter} for those {@link Instant} arguments that come as REST query string request arguments.
 */
public class InstantParamConverter implements ParamConverter<Instant> {

    @Override
    public Instant fromString(String value) {
        if (StringUtils.isBlank(value))
            return null;

        Instant conv;
        try {
            conv = Instant.parse(value);
        } catch (DateTimeParseException e1) {
            try {
                // Fallback for numbers: "60" becomes sixty seconds after the epoch, while
                // fractional or non-numeric text such as "60.5" ends as null.
                conv = Instant.ofEpochSecond(Long.valueOf(value));
            } catch(NumberFormatException e2) {
                conv = null;
            }
        }
        return conv;
    }

    @Override
    public String toString(Instant value) {
        return value.toString();
    }
}
