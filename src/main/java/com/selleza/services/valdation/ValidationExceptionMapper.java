/*
 * Maps every ConstraintViolationException that reaches JAX-RS to a 400 Bad Request with a JSON
 * error body. It is registered as a provider and bound as a single instance.
 */
package com.selleza.services.valdation;

import com.selleza.exceptions.ErrorEntity;
import com.google.inject.Singleton;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.validation.internal.ValidationHelper;

@Provider
@Singleton
public class ValidationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {

    /**
     * Static, so the same error body can be built without a mapper instance. The details list is
     * produced by Jersey's ValidationHelper from the exception's violations.
     */
    public static ErrorEntity getErrorEntity(ConstraintViolationException exception) {
        return ErrorEntity.builder()
                .errorCode(ErrorEntity.ErrorCode.VALIDATION_FAILED)
                .developerMessage("request validation failed, see details")
                .details(ValidationHelper.constraintViolationToValidationErrors(exception))
                .build();
    }

    /**
     * The response type is set to JSON explicitly rather than negotiated from the request's Accept
     * header.
     */
    @Override
    public Response toResponse(ConstraintViolationException e) {
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity(getErrorEntity(e))
                .type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
