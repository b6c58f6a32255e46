/*
 * Exposes one read-only endpoint, currentState/tasks, which returns DeviceTaskService's current
 * task states as JSON to callers holding current_state:read.
 */
package com.selleza.rest;

import com.selleza.services.DeviceTaskService;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("currentState")
@Produces(MediaType.APPLICATION_JSON)
public class CurrentStateResource {

    private final DeviceTaskService deviceTaskService;

    @Inject
    public CurrentStateResource(DeviceTaskService deviceTaskService) {
        this.deviceTaskService = deviceTaskService;
    }

    @GET
    @RequiresPermissions("current_state:read")
    @Path("tasks")
    public Response all() {
        // The service result is wrapped unchanged, so its shape defines the response body.
        return Response.ok(deviceTaskService.getCurrentStates()).build();
    }
}
