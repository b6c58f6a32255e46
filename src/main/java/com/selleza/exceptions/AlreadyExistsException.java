/*
 * Signals that an entity already exists and turns it into an ALREADY_EXISTS error entity that
 * carries the user message and an optional list of per-field errors.
 */
package com.selleza.exceptions;

import java.util.List;

public class AlreadyExistsException extends RuntimeException implements ErrorEntityCreator {

  private final String userMessage;
  private final List<FieldError> errors;

  public AlreadyExistsException(String userMessage) {
    // The message-only form leaves the field error list null.
    this(userMessage, null);
  }

  public AlreadyExistsException(String userMessage, List<FieldError> errors) {
    super(userMessage);
    this.userMessage = userMessage;
    this.errors = errors;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
        .errorCode(ErrorEntity.ErrorCode.ALREADY_EXISTS)
        .errors(errors)
        .userMessage(userMessage)
        .build();
  }
}
