/*
 * Reports a failed update as a CANNOT_UPDATE error that carries only the user message, with the
 * default 400 status.
 */
package com.selleza.exceptions;

public class CannotUpdateException extends RuntimeException implements ErrorEntityCreator {

  private final String userMessage;

  public CannotUpdateException(String userMessage) {
    super(userMessage);
    this.userMessage = userMessage;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
        .errorCode(ErrorEntity.ErrorCode.CANNOT_UPDATE)
        .userMessage(userMessage)
        .build();
  }
}
