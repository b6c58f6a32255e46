/*
 * Signals a missing entity as a DOES_NOT_EXIST error built from the exception message.
 */
package com.selleza.exceptions;

import javax.ws.rs.core.Response;

public class EntityNotFoundException extends RuntimeException implements ErrorEntityCreator {

  public EntityNotFoundException(String message) {
    super(message);
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
            .errorCode(ErrorEntity.ErrorCode.DOES_NOT_EXIST)
            .userMessage(getMessage())
            .build();
  }

  @Override
  public int getStatusCode() {
    // Replaces the interface's default 400 so that the response status is 204 No Content.
    return Response.Status.NO_CONTENT.getStatusCode();
  }
}
