/*
 * Replaces Grizzly's error page body with one fixed apology text for every status, request and
 * exception.
 */
package com.selleza.exceptions;

import org.glassfish.grizzly.http.server.ErrorPageGenerator;
import org.glassfish.grizzly.http.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelleZaErrorPageGenerator implements ErrorPageGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SelleZaErrorPageGenerator.class);

    @Override
    public String generate(Request request, int status, String reasonPhrase, String description, Throwable exception) {
        // The status, reason, description and exception are all ignored, so no error detail
        // reaches the client.
        return "Oops, something went wrong. That's not good. Sorry. Please contact us so we can help.";
    }
}
