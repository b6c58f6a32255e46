/*
 * Converts any throwable escaping a resource into an HTTP response, testing types in a fixed
 * order. A subclass must be tested before its superclass, so reordering the branches changes which
 * response a client gets. Only the generic fallback logs the error.
 */
package com.selleza.rest;

import com.selleza.exceptions.ErrorEntity;
import com.selleza.exceptions.ErrorEntityCreator;
import com.selleza.exceptions.FieldError;
import com.mongodb.MongoTimeoutException;

import java.util.Collections;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.glassfish.jersey.server.ParamException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class SelleZaExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger logger = LoggerFactory.getLogger(SelleZaExceptionMapper.class);

    @Override
    public Response toResponse(Throwable e) {
        // NotFoundException is a WebApplicationException and must be tested first to get its
        // plain-text body. An empty or null message falls back to the default text.
        if (e instanceof NotFoundException) {
            String message = e.getMessage();
            if (StringUtils.isEmpty(message)) {
                message = "Requested entity not found.";
            }
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(message)
                    .type(MediaType.TEXT_PLAIN)
                    .build();
        } else if (e instanceof ErrorEntityCreator) {
            return createResponse((ErrorEntityCreator) e);
        } else if (e instanceof UnknownAccountException) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity("Wrong username or password.")
                    .type(MediaType.TEXT_PLAIN)
                    .build();
        } else if (e instanceof IncorrectCredentialsException || e instanceof AuthenticationException) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } else if (e instanceof ParamException.PathParamException) {
            ParamException.PathParamException ppe = (ParamException.PathParamException) e;
            return Response.status(Response.Status.BAD_REQUEST).entity(ErrorEntity.builder()
                    .errorCode(ErrorEntity.ErrorCode.VALIDATION_FAILED)
                    .errors(Collections.singletonList(new FieldError(ErrorEntity.ErrorCode.VALUE_INCORRECT,
                            ppe.getParameterName(), ppe.getCause().getCause().getMessage())))
                    .build()).type(MediaType.APPLICATION_JSON).build();
        } else if (isMongoTimeOutExceptionInChain(e)) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .entity("Cannot contact database.")
                    .build();
        } else if (e instanceof WebApplicationException) {
            // Remaining WebApplicationExceptions keep the response they already carry.
            return ((WebApplicationException) e).getResponse();
        } else {
            return createResponse(e);
        }
    }

    /**
     * Because && binds tighter than ||, this walks getCause() until a match, a null cause, or a
     * self-referencing cause. For example, a RuntimeException wrapping a MongoTimeoutException
     * returns true.
     */
    private boolean isMongoTimeOutExceptionInChain(Throwable e) {
        return e instanceof MongoTimeoutException || e.getCause() != null
                && e.getCause() != e && isMongoTimeOutExceptionInChain(e.getCause());
    }

    /**
     * This is the only branch that logs. Clients get a fixed 500 text with no error detail.
     */
    private Response createResponse(Throwable e) {
        logger.error("Exception when creating response", e);
        return Response.status(500)
                .entity("Check logs for error message")
                .type(MediaType.TEXT_PLAIN)
                .build();
    }

    private Response createResponse(ErrorEntityCreator eec) {
        return Response.status(eec.getStatusCode())
                .entity(eec.createErrorEntity())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

}
