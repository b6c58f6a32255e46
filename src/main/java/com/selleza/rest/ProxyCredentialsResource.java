/*
 * Stores, returns and deletes login credentials for a device, scoped to the device id and the user
 * making the request. All three operations require the same "direct_view:read" permission,
 * including save and delete.
 */
package com.selleza.rest;

import com.selleza.services.ProxyService;
import com.selleza.services.UserService;
import com.selleza.services.dto.ProxyCredentialsDto;
import com.selleza.storage.entities.ProxyCredentials;
import com.selleza.storage.entities.User;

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

@Path("proxyCredentials")
@Produces(MediaType.APPLICATION_JSON)
public class ProxyCredentialsResource extends RestResource {

    private final ProxyService proxyService;
    private final UserService userService;

    @Inject
    public ProxyCredentialsResource(ProxyService proxyService, UserService userService) {
        this.proxyService = proxyService;
        this.userService = userService;
    }

    /**
     * The current user is resolved on every call, so one user never reads another's credentials
     * through this path. With nothing stored the method returns null, which JAX-RS turns into 204.
     */
    @GET
    @Path("{deviceId}")
    @RequiresPermissions("direct_view:read")
    public ProxyCredentialsDto get(@PathParam("deviceId") UUID deviceId) {
        User currentUser = userService.getCurrentUser();
        ProxyCredentials loginCredentials = proxyService.getLoginCredentials(deviceId, currentUser);
        if (loginCredentials != null) {
            // The password's plain value is unwrapped into the DTO and sent in the response body.
            return new ProxyCredentialsDto(loginCredentials.getUsername(), loginCredentials.getPassword().getValue());
        }
        return null;
    }

    @POST
    @Path("{deviceId}")
    @RequiresPermissions("direct_view:read")
    public Response save(@PathParam("deviceId") UUID deviceId, @Valid ProxyCredentialsDto dto) {
        User currentUser = userService.getCurrentUser();
        ProxyCredentials credentials = proxyService.saveLoginCredentials(deviceId, currentUser, dto);
        // The Location header uses the device id from the saved credentials, so it points back to
        // this resource's GET path, base + "proxyCredentials/" + deviceId.
        return Response.created(getUriBuilderToSelf().path("{id}").build(credentials.getDevice().getId())).build();
    }

    @DELETE
    @Path("{deviceId}")
    @RequiresPermissions("direct_view:read")
    public Response delete(@PathParam("deviceId") UUID deviceId) {
        User currentUser = userService.getCurrentUser();
        // Answers 200 as soon as the service call returns without throwing.
        proxyService.deleteLoginCredentials(deviceId, currentUser);
        return Response.ok().build();
    }

}
