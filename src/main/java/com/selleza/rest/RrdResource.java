/*
 * Exposes Rrd data for devices: datasource definitions, one device file as XML, bulk fetches as
 * nested arrays, and requests to refresh or delete a device's data. Each endpoint delegates to
 * RrdService, and the refresh and delete requests map the service's boolean to 200 or 406.
 */
package com.selleza.rest;

import com.selleza.services.RrdService;
import com.selleza.services.dto.RrdFetchRequest;
import com.selleza.services.valdation.DeviceAccessible;
import com.selleza.services.valdation.DevicesAccessible;
import com.selleza.storage.entities.RrdDatasource;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.hibernate.validator.constraints.NotEmpty;

@Path("rrd")
@Produces(MediaType.APPLICATION_JSON)
public class RrdResource {

    private final RrdService rrdService;

    @Inject
    public RrdResource(RrdService rrdService) {
        this.rrdService = rrdService;
    }

    /**
     * Repeated parameters build the lists, for example "?deviceId=a&deviceId=b". When absent,
     * JAX-RS supplies empty lists.
     */
    @GET
    @RequiresPermissions("rrd:read")
    public List<RrdDatasource> getAvailableDefinitions(
            @DevicesAccessible @QueryParam("deviceId") List<UUID> devicesIds,
            @QueryParam("file") List<String> files
    ) {
        return rrdService.getAvailableDefinitions(devicesIds, files);
    }

    /**
     * start is required and at least 0, end is optional but at least 0 when given, and resolution
     * has no constraint and may be null.
     */
    @GET
    @Path("{deviceId}/{file}")
    @RequiresPermissions("rrd:read")
    @Produces(MediaType.TEXT_XML)
    public String getRrdForDeviceAndFile(
            @Valid @NotNull @DeviceAccessible @PathParam("deviceId") UUID deviceId,
            @Valid @NotNull @NotEmpty @PathParam("file") String file,
            @Valid @NotNull @Min(0) @QueryParam("start") Long start,
            @Valid @Min(0) @QueryParam("end") Long end,
            @QueryParam("resolution") Long resolution
    ) {
        return rrdService.getRrd(deviceId, file, start, end, resolution);
    }

    /**
     * The two-dimensional array is serialized as nested JSON arrays.
     */
    @POST
    @RequiresPermissions("rrd:read")
    public Response fetchRrd(@Valid @NotNull RrdFetchRequest fetchRequest) {
        Object[][] fetchResponse = rrdService.fetchRrd(fetchRequest);
        return Response.ok(fetchResponse).build();
    }

    /**
     * This uses the "rrd:create" permission. An unaccepted request answers 406 with no body.
     */
    @POST
    @Path("{deviceId}")
    @RequiresPermissions("rrd:create")
    public Response updateRrdNow(@Valid @NotNull @DeviceAccessible @PathParam("deviceId") UUID deviceId) {
        boolean requestAccepted = rrdService.requestRrdUpdateForDevice(deviceId);
        if (requestAccepted) {
            return Response.ok().build();
        }
        return Response.status(Response.Status.NOT_ACCEPTABLE).build();
    }

    /**
     * An unaccepted deletion request answers 406 with no body.
     */
    @DELETE
    @Path("{deviceId}")
    @RequiresPermissions("rrd:delete")
    public Response deleteRrds(@Valid @NotNull @DeviceAccessible @PathParam("deviceId") UUID deviceId) {
        boolean requestAccepted = rrdService.requestRrdDeletionOfDevice(deviceId);
        if (requestAccepted) {
            return Response.ok().build();
        }
        return Response.status(Response.Status.NOT_ACCEPTABLE).build();
    }

}
