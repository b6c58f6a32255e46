/*
 * Manages permission records through PermissionsService: listing, import from a request body or
 * online by a license id, a forced online recheck, and queries for the maximum, current and
 * device-count limits. Both import endpoints answer 201 Created with a Location header built by
 * RestResource. Some read endpoints need only an authenticated subject, not a specific permission.
 */
package com.selleza.rest;

import com.selleza.services.PermissionsService;
import com.selleza.storage.entities.Permission;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("permissions")
@Produces(MediaType.APPLICATION_JSON)
public class PermissionsResource extends RestResource {

    private final PermissionsService permissionsService;

    @Inject
    public PermissionsResource(PermissionsService permissionsService) {
        this.permissionsService = permissionsService;
    }

    @GET
    @RequiresPermissions("permissions:read")
    public List<Permission> getAll() {
        return permissionsService.getAll();
    }

    /**
     * The raw request body is passed to the service unparsed. The Location header becomes base URI
     * + "permissions/" + new id.
     */
    @POST
    @RequiresPermissions("permissions:create")
    public Response importNew(String newPermission) {
        Permission permission = permissionsService.importNew(newPermission);
        return createCreatedResponse(permission.getId());
    }

    /**
     * Needs only authentication, not a permission, and answers plain text rather than JSON.
     */
    @POST
    @Path("decode")
    @RequiresAuthentication
    @Produces(MediaType.TEXT_PLAIN)
    public String decode(String toDecode) {
        return permissionsService.decode(toDecode);
    }

    /**
     * Clients must send the query parameter as "license", even though the Java parameter is
     * spelled differently.
     */
    @POST
    @Path("importOnline")
    @RequiresPermissions("permissions:create")
    public Response importOnline(@QueryParam("license") UUID licence) {
        Permission permission = permissionsService.importOnline(licence);
        return createCreatedResponse(permission.getId());
    }

    @POST
    @Path("forceCheckOnline")
    @RequiresPermissions("permissions:create")
    public List<Permission> forceCheckOnline() {
        return permissionsService.forceCheckOnline();
    }

    @GET
    @Path("max")
    @RequiresPermissions("permissions:read")
    public Permission getMaxPermission() {
        return permissionsService.getMaxPermission();
    }

    /**
     * If the service returns null, the response is 204 with no body.
     */
    @GET
    @Path("current")
    @RequiresPermissions("permissions:read")
    public Permission getCurrentPermission() {
        return permissionsService.getCurrentPermissionIfExists();
    }

    /**
     * The int is written as a bare JSON number.
     */
    @GET
    @Path("maxDevicesNow")
    @RequiresAuthentication
    public int getMaxDevicesAllowedNow() {
        return permissionsService.getMaxAllowedDevicesNow();
    }

}
