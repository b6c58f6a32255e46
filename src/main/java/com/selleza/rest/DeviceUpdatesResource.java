/*
 * Creates and reads device update records under "deviceUpdates", passing each call straight to
 * DeviceUpdateService. The single-update GET can return either the full entity or a reduced
 * response built from it.
 */
package com.selleza.rest;

import com.selleza.services.DeviceUpdateService;
import com.selleza.services.dto.DeviceUpdateCreateRequest;
import com.selleza.services.dto.DeviceUpdateCreateResponse;
import com.selleza.services.dto.DeviceUpdateMinimumResponse;
import com.selleza.storage.entities.DeviceUpdate;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("deviceUpdates")
@Produces(MediaType.APPLICATION_JSON)
public class DeviceUpdatesResource extends RestResource {

    private final DeviceUpdateService updateService;

    @Inject
    public DeviceUpdatesResource(DeviceUpdateService updateService) {
        this.updateService = updateService;
    }

    @POST
    @RequiresPermissions("device_updates:create")
    public DeviceUpdateCreateResponse createUpdates(@Valid @NotNull DeviceUpdateCreateRequest dto) {
        return updateService.createUpdates(dto);
    }

    @GET
    @RequiresPermissions("device_updates:read")
    public List<DeviceUpdate> all() {
        return updateService.getAll();
    }

    @GET
    @Path("{id}")
    @RequiresPermissions("device_updates:read")
    public Response get(@PathParam("id") UUID id, @QueryParam("outputAfter") Integer outputAfter) {
        DeviceUpdate update = updateService.get(id);
        // An unknown id answers 204 No Content rather than 404.
        if (update == null) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        // A null or negative outputAfter returns the full entity, for example -1. Zero or more
        // wraps the update in DeviceUpdateMinimumResponse together with that value.
        if (outputAfter != null && outputAfter >= 0) {
            return Response.ok(new DeviceUpdateMinimumResponse(update, outputAfter)).build();
        }

        return Response.ok(update).build();
    }

}
