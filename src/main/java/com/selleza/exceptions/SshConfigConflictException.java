/*
 * Reports an SSH config conflict as an SSH_CONFLICT error. Its single VALUE_INCORRECT field error
 * points at sshConfig.port and repeats the user message.
 */
package com.selleza.exceptions;

import java.util.Collections;

public class SshConfigConflictException extends RuntimeException implements ErrorEntityCreator {

  private final String userMessage;

  public SshConfigConflictException(String userMessage) {
    super(userMessage);
    this.userMessage = userMessage;
  }

  @Override
  public ErrorEntity createErrorEntity() {
    return ErrorEntity.builder()
            .errorCode(ErrorEntity.ErrorCode.SSH_CONFLICT)
            .errors(Collections.singletonList(
                    new FieldError(ErrorEntity.ErrorCode.VALUE_INCORRECT, "sshConfig.port", userMessage)))
            .userMessage(userMessage)
            .build();
  }
}
