/*
 * Offers a liveness endpoint that returns PingService's list as JSON, plus an endpoint that
 * returns a canned 500 response.
 */
package com.selleza.rest;

import com.selleza.services.PingService;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("ping")
public class PingResource {

    private final PingService pingService;

    @Inject
    public PingResource(PingService pingService) {
        this.pingService = pingService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> pong() {
        return pingService.ping();
    }

    /**
     * Nothing is thrown or logged here; it returns the same status, text and type as the exception
     * mapper's generic fallback.
     */
    @GET
    @Path("exceptionTest")
    public Response exceptionTest() {
        return Response.status(500)
                .entity("Check logs for error message")
                .type(MediaType.TEXT_PLAIN)
                .build();
    }
}
