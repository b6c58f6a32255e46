/*
 * Serves device groups as JSON over HTTP: listing, fetching, creating, updating and deleting
 * groups, plus adding or removing users and moving devices into a group. Every endpoint is guarded
 * by a Shiro permission annotation, and every group id taken from the path carries a group-access
 * constraint. Each call is handed straight to the group service, with only the update endpoint
 * also calling the validation service.
 */
package com.selleza.rest;

import com.selleza.services.DeviceGroupService;
import com.selleza.services.ValidationService;
import com.selleza.services.dto.DeviceGroupCreateRequest;
import com.selleza.services.dto.DeviceGroupUpdateRequest;
import com.selleza.services.valdation.DeviceGroupAccessible;
import com.selleza.services.valdation.DevicesAccessible;
import com.selleza.storage.entities.DeviceGroup;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("deviceGroups")
@Produces(MediaType.APPLICATION_JSON)
public class DeviceGroupResource extends RestResource {
    private static final Logger logger = LoggerFactory.getLogger(DeviceGroupResource.class);

    private final DeviceGroupService deviceGroupService;
    private final ValidationService validationService;

    @Inject
    public DeviceGroupResource(DeviceGroupService deviceGroupService, ValidationService validationService) {
        this.deviceGroupService = deviceGroupService;
        this.validationService = validationService;
    }

    @GET
    @RequiresPermissions("device_groups:read")
    public List<DeviceGroup> all() {
        return deviceGroupService.getAll();
    }

    @GET
    @Path("{id}")
    @RequiresPermissions("device_groups:read")
    public DeviceGroup get(@DeviceGroupAccessible @PathParam("id") UUID id) {
        return deviceGroupService.getById(id);
    }

    @POST
    @RequiresPermissions("device_groups:create")
    public Response create(@NotNull @Valid DeviceGroupCreateRequest dto) {
        DeviceGroup dg = deviceGroupService.create(dto);

        // The reply is built from the new group's id alone, not from the created group itself.
        return createCreatedResponse(dg.getId());
    }

    @POST
    @Path("{id}")
    @RequiresPermissions("device_groups:update")
    public DeviceGroup update(@DeviceGroupAccessible @PathParam("id") UUID id, @NotNull DeviceGroupUpdateRequest request) {

        // The path id is copied into the request before validating, so any id sent in the body is
        // overwritten and validation checks the id that will actually be updated.
        request.setId(id);
        validationService.validate(request);

        return deviceGroupService.update(request);
    }

    @DELETE
    @Path("{id}")
    @RequiresPermissions("device_groups:delete")
    public Response delete(@DeviceGroupAccessible @PathParam("id") UUID id) {
        deviceGroupService.delete(id);

        // Deletion replies with a bare OK and no body.
        return Response.ok().build();
    }

    @POST
    @Path("{id}/users")
    @RequiresPermissions({"users:update", "device_groups:update"})
    public Response addUsers(@PathParam("id") @DeviceGroupAccessible UUID groupId, @NotNull Set<UUID> userIds) {
        deviceGroupService.addUsers(groupId, userIds);
        return Response.ok().build();
    }

    @DELETE
    @Path("{id}/users/{userId}")
    @RequiresPermissions({"users:update", "device_groups:update"})
    public Response removeUser(@PathParam("id") @DeviceGroupAccessible UUID groupId, @PathParam("userId") @NotNull UUID userId) {
        // The single user id is wrapped in a one-element immutable set so removal reuses the
        // set-based service method.
        deviceGroupService.removeUsers(groupId, ImmutableSet.of(userId));
        return Response.ok().build();
    }

    @POST
    @Path("{id}/devices")
    @RequiresPermissions({"devices:update", "device_groups:update"})
    public Response moveDevices(@PathParam("id") @DeviceGroupAccessible UUID groupId, @NotNull @DevicesAccessible Set<UUID> deviceIds) {
        deviceGroupService.moveDevices(groupId, deviceIds);
        return Response.ok().build();
    }

}
