/*
 * Exposes log entries under "logs": a filtered listing, a lookup by id, and bulk deletion of
 * entries older than a given instant. Every call delegates to LogService.
 */
package com.selleza.rest;

import com.selleza.services.LogService;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("logs")
@Produces(MediaType.APPLICATION_JSON)
public class LogResource {

    private final LogService logService;

    @Inject
    public LogResource(LogService logService) {
        this.logService = logService;
    }

    /**
     * Every filter is optional, and an absent query parameter reaches the service as null.
     */
    @GET
    @RequiresPermissions("logs:read")
    public List<LogEntry> all(
            @QueryParam("since") Instant since,
            @QueryParam("severity") LogEntry.Severity severity,
            @QueryParam("code") MessageCode code,
            @QueryParam("key") String key,
            @QueryParam("value") String value
    ) {
        return logService.getAll(since, severity, code, key, value);
    }

    /**
     * If the service returns null, JAX-RS answers 204 with no body.
     */
    @GET
    @Path("{id}")
    @RequiresPermissions("logs:read")
    public LogEntry get(@PathParam("id") UUID id) {
        return logService.getById(id);
    }

    /**
     * "before" is mandatory. The JSON body is assembled by hand from the count, for example 42
     * deleted entries gives {"deletedEntries":42}.
     */
    @DELETE
    @RequiresPermissions("logs:delete")
    public Response deleteOlderThan(@Valid @NotNull @QueryParam("before") Instant before) {
        long deletedEntries = logService.deleteOlderThan(before);
        return Response.ok("{\"deletedEntries\":" + deletedEntries + "}").build();
    }

}
