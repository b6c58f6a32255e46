/*
 * Serializes a command's response object to JSON and writes it to the SSH output stream.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.exceptions.CannotPerformException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

public interface CommandWritingResponse {
    /**
     * Only serialization failures reach the catch, because CommandCommons.writeTo logs and
     * swallows write errors itself.
     */
    default void writeResponseToStream( Object response, OutputStream outputStream, ObjectMapper mapper ) {
        try {
            CommandCommons.writeTo( mapper.writeValueAsBytes( response ), outputStream );
        } catch ( IOException e ) {
            throw new CannotPerformException( "Cannot write the response." );
        }
    }
}
