/*
 * Deserializes a command's JSON request from the SSH input stream into the given type.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.exceptions.CannotPerformException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public interface CommandReadingRequest {
    /**
     * Any IOException, including malformed JSON, becomes a CannotPerformException with a fixed
     * message; the parser's own message is not sent.
     */
    default <REQ> REQ readRequestFromInputStream( Class<REQ> valueType, InputStream inputStream, ObjectMapper mapper ) {
        try {
            return mapper.readValue( inputStream, valueType );
        } catch ( IOException e ) {
            throw new CannotPerformException( "Cannot read the request. Please validate incoming JSON." );
        }
    }
}
