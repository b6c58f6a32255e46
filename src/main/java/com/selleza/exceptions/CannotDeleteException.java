/*
 * Reports a failed deletion as a CANNOT_DELETE error that carries only the user message, served
 * with the default 400 status.
 */
package com.selleza.exceptions;

public class CannotDeleteException extends RuntimeException implements ErrorEntityCreator {

  private final String userMessage;

  public CannotDeleteException(String userMessage) {
    super(userMessage);
    this.userMessage = userMessage;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
        .errorCode(ErrorEntity.ErrorCode.CANNOT_DELETE)
        .userMessage(userMessage)
        .build();
  }
}
