/*
 * Contract for exceptions that turn themselves into an ErrorEntity, with HTTP 400 as the status
 * unless a class overrides it.
 */
package com.selleza.exceptions;

import javax.ws.rs.core.Response;

public interface ErrorEntityCreator {

  ErrorEntity createErrorEntity();

  default int getStatusCode() {
    return Response.Status.BAD_REQUEST.getStatusCode();
  }
}
