package com.selleza.exceptions;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * JSON body of an error response: a machine readable code, messages for the user and the
 * developer, free-form details and the errors of single fields. Parts left unset are not sent.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorEntity {

    ErrorCode errorCode;
    String userMessage;
    String developerMessage;
    Object details;
    List<FieldError> errors;

    public enum ErrorCode {
        ALREADY_EXISTS,
        CANNOT_CREATE,
        CANNOT_DELETE,
        CANNOT_PERFORM,
        CANNOT_RESERVE_AGENT_PORTS,
        CANNOT_UPDATE,
        DOES_NOT_EXIST,
        INCORRECT_SUDO,
        MAX_DEVICES_LIMIT_REACHED,
        SSH_CONFIG_MISSING,
        SSH_CONFLICT,
        SSH_ERROR,
        SUDO_NOT_AS_ROOT,
        SUDO_REQUIRES_PASSWORD,
        VALIDATION_FAILED,
        VALUE_INCORRECT,
        VERSION_NOT_FOUND,
        VERSION_NOT_SUPPORTED
    }
}
