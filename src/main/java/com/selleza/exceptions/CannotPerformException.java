/*
 * Reports an operation that cannot be performed as a CANNOT_PERFORM error that carries only the
 * user message, with the default 400 status.
 */
package com.selleza.exceptions;

public class CannotPerformException extends RuntimeException implements ErrorEntityCreator {

  private final String userMessage;

  public CannotPerformException(String userMessage) {
    super(userMessage);
    this.userMessage = userMessage;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
        .errorCode(ErrorEntity.ErrorCode.CANNOT_PERFORM)
        .userMessage(userMessage)
        .build();
  }
}
