/*
 * Serves the "scheduledActions" endpoints, which list actions, fetch one by id, accept a create
 * request and cancel by id. Every method hands straight to ScheduledActionsService and returns its
 * result, guarded by its own permission.
 */
package com.selleza.rest;

import com.selleza.services.ScheduledActionsService;
import com.selleza.services.dto.ScheduledActionsCreateRequest;
import com.selleza.services.dto.ScheduledActionsCreateResponse;
import com.selleza.storage.entities.ScheduledAction;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("scheduledActions")
@Produces({MediaType.APPLICATION_JSON})
public class ScheduledActionsResource {
  private ScheduledActionsService scheduledActionsService;

  @Inject
  public ScheduledActionsResource(ScheduledActionsService scheduledActionsService) {
    this.scheduledActionsService = scheduledActionsService;
  }

  @GET
  @RequiresPermissions("scheduled_actions:read")
  public List<ScheduledAction> all() {
    return scheduledActionsService.getAll();
  }

  @GET
  @Path("{id}")
  @RequiresPermissions("scheduled_actions:read")
  public ScheduledAction get(@PathParam("id") UUID id) {
    return scheduledActionsService.getById(id);
  }

  @POST
  @RequiresPermissions("scheduled_actions:create")
  public ScheduledActionsCreateResponse accept(@Valid ScheduledActionsCreateRequest request) {
    return scheduledActionsService.accept(request);
  }

  @DELETE
  @Path("{id}")
  @RequiresPermissions("scheduled_actions:delete")
  public Response deleteContact(@PathParam("id") UUID actionId) {
    scheduledActionsService.cancel(actionId);
    return Response.ok().build();
  }
}
