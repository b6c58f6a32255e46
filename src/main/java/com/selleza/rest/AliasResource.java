/*
 * Serves REST endpoints under aliases for reading a device's aliases, submitting alias changes for
 * one device or in bulk, and fetching the resulting update records, with the work delegated to
 * AliasesService. Device-scoped paths mark the device id with @DeviceAccessible. The update lookup
 * instead checks access itself through DeviceGroupService, using the device recorded on the
 * update. A rejected single-device change set is turned into a 400 whose body maps the failing
 * alias name to the cause message.
 */
package com.selleza.rest;

import com.selleza.aliases.AliasChangeList;
import com.selleza.aliases.exceptions.AliasChangeException;
import com.selleza.services.AliasesService;
import com.selleza.services.DeviceGroupService;
import com.selleza.services.dto.AliasOrRuleUpdateFailure;
import com.selleza.services.dto.BulkAliasUpdateCreateRequest;
import com.selleza.services.dto.BulkAliasUpdateCreateResponse;
import com.selleza.services.valdation.DeviceAccessible;
import com.selleza.storage.entities.AliasUpdate;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("aliases")
@Produces(MediaType.APPLICATION_JSON)
public class AliasResource extends RestResource {

    private final AliasesService aliasesService;
    private final DeviceGroupService deviceGroupService;

    @Inject
    public AliasResource(AliasesService aliasesService, DeviceGroupService deviceGroupService) {
        this.aliasesService = aliasesService;
        this.deviceGroupService = deviceGroupService;
    }

    @GET
    @Path("device/{deviceId}")
    @RequiresPermissions("aliases:read")
    public Response get(@DeviceAccessible @PathParam("deviceId") UUID deviceId) {
        // The aliases object serializes itself through asJsonString, so the entity is an already
        // formed JSON string.
        return Response.ok(aliasesService.getAliasesForDevice(deviceId).asJsonString(), MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @Path("device/{deviceId}")
    @RequiresPermissions("aliases:write")
    public Response applyChanges(@DeviceAccessible @PathParam("deviceId") UUID deviceId, AliasChangeList list) {
        try {
            // The returned update id and the "update" segment go to createCreatedResponse, which
            // lines up with the update/{updateId} route below.
            UUID updateId = aliasesService.createUpdate(deviceId, list);
            return createCreatedResponse(updateId, "update");
        }
        catch (AliasChangeException e) {
            // Only the one failed change is reported, keyed by its name value. ImmutableMap
            // rejects null keys and values, so both the name and the cause message must be
            // non-null.
            AliasOrRuleUpdateFailure response = new AliasOrRuleUpdateFailure(ImmutableMap.<String, String>builder()
                    .put(e.failedChange().name().value(), e.getCauseMessage())
                    .build());
            return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
        }
    }

    @GET
    @Path("update/{updateId}")
    @RequiresPermissions("alias_updates:read")
    public Response getAliasUpdate(@PathParam("updateId") UUID updateId) {
        AliasUpdate aliasUpdate = aliasesService.getAliasUpdate(updateId);
        // A missing update and an update for a device the user cannot access both yield 204, so
        // the two cases look the same to the caller.
        if (aliasUpdate != null && deviceGroupService.canCurrentUserAccessAllSpecifiedDevices(Collections.singleton(aliasUpdate.getDevice().getId())) ) {
            return Response.ok(aliasUpdate).build();
        }
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @POST
    @RequiresPermissions("aliases:write")
    public BulkAliasUpdateCreateResponse createUpdates(@Valid @NotNull BulkAliasUpdateCreateRequest dto) {
        // The bulk DTO is checked by @Valid, passed whole to the service, and the service's
        // response object becomes the JSON body.
        return aliasesService.createUpdates(dto);
    }
}
