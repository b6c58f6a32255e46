/*
 * Reports a failed creation as a CANNOT_CREATE error entity that holds the user message and an
 * arbitrary details object.
 */
package com.selleza.exceptions;

public class CannotCreateException extends RuntimeException implements ErrorEntityCreator {

  private final String userMessage;
  private final Object userDetails;

  public CannotCreateException(String userMessage, Object userDetails) {
    super(userMessage);
    this.userMessage = userMessage;
    this.userDetails = userDetails;
  }

  public CannotCreateException(String userMessage) {
    // Without details, the entity's details stay null.
    this(userMessage, null);
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
        .errorCode(ErrorEntity.ErrorCode.CANNOT_CREATE)
        .userMessage(userMessage)
        .details(userDetails)
        .build();
  }
}
