/*
 * Reports a bad input value as a VALUE_INCORRECT error that carries only the user message, with
 * the default 400 status.
 */
package com.selleza.exceptions;

public class IncorrectValueException extends RuntimeException implements ErrorEntityCreator {

  private final String userMessage;

  public IncorrectValueException(String userMessage) {
    super(userMessage);
    this.userMessage = userMessage;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
        .errorCode(ErrorEntity.ErrorCode.VALUE_INCORRECT)
        .userMessage(userMessage)
        .build();
  }
}
