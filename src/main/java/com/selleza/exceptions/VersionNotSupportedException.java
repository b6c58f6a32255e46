/*
 * Signals a requested version that is not supported, as a VERSION_NOT_SUPPORTED error built from
 * the exception message.
 */
package com.selleza.exceptions;

import javax.ws.rs.core.Response;

public class VersionNotSupportedException extends RuntimeException implements ErrorEntityCreator {
    public VersionNotSupportedException(String message) {
        super(message);
    }

    @Override
    public ErrorEntity createErrorEntity() {
        return ErrorEntity.builder()
                .errorCode(ErrorEntity.ErrorCode.VERSION_NOT_SUPPORTED)
                .userMessage(getMessage())
                .build();
    }

    @Override
    public int getStatusCode() {
        // Returns 400 explicitly, which matches the interface default.
        return Response.Status.BAD_REQUEST.getStatusCode();
    }
}
