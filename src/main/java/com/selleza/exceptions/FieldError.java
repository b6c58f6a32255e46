package com.selleza.exceptions;

import lombok.Value;

/**
 * An error of one field of a request, e.g. (ALREADY_EXISTS, "name", "my collection").
 */
@Value
public class FieldError {

    ErrorEntity.ErrorCode errorCode;
    /**
     * Path of the field in the request, e.g. "sshConfig.port".
     */
    String field;
    String message;
}
