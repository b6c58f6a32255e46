/*
 * Turns a Jackson InvalidFormatException, raised when a JSON value cannot be converted to its
 * target type, into a 400 response with a JSON ErrorEntity. The body holds one VALUE_INCORRECT
 * field error with the path of the bad value, the value itself and the expected type; "abc" sent
 * for an int field yields "Incorrect value: [abc], expecting type [int]."
 */
package com.selleza.app;

import com.selleza.exceptions.ErrorEntity;
import com.selleza.exceptions.FieldError;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.util.Collections;

import javax.annotation.Priority;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps values of incorrect format to a validation failure response.
 */
@Provider
@Priority(1)
public class MappingExceptionMapper implements ExceptionMapper<InvalidFormatException> {

    @Override
    public Response toResponse(InvalidFormatException exception) {
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity(ErrorEntity.builder()
                        .errorCode(ErrorEntity.ErrorCode.VALIDATION_FAILED)
                        .errors(Collections.singletonList(
                                new FieldError(ErrorEntity.ErrorCode.VALUE_INCORRECT, exception.getPathReference(),
                                                "Incorrect value: [" + exception.getValue() + "], expecting type ["
                                                   + exception.getTargetType() + "]."))).build())
                .type("application/json").build();
    }

}
