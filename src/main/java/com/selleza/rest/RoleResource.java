/*
 * Serves CRUD for roles under "roles" through RoleService. Creation answers 201 with a Location
 * header. The assignable-permission list needs only authentication.
 */
package com.selleza.rest;

import com.selleza.services.RoleService;
import com.selleza.services.ValidationService;
import com.selleza.services.dto.RoleCreateRequest;
import com.selleza.services.dto.RoleUpdateRequest;
import com.selleza.storage.entities.Role;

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

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("roles")
@Produces(MediaType.APPLICATION_JSON)
public class RoleResource extends RestResource {

    private final RoleService roleService;
    private final ValidationService validationService;

    @Inject
    public RoleResource(RoleService roleService, ValidationService validationService) {
        this.roleService = roleService;
        this.validationService = validationService;
    }

    @GET
    @RequiresPermissions("roles:read")
    public List<Role> all() {
        return roleService.getAll();
    }

    @GET
    @Path("{id}")
    @RequiresPermissions("roles:read")
    public Role get(@PathParam("id") UUID id) {
        return roleService.getById(id);
    }

    /**
     * The body is bean-validated before the service is called. Location is base URI + "roles/" +
     * new id.
     */
    @POST
    @RequiresPermissions("roles:create")
    public Response create(@Valid @NotNull RoleCreateRequest dto) {
        Role role = roleService.create(dto);
        return createCreatedResponse(role.getId());
    }

    @GET
    @Path("assignablePermissions")
    @RequiresAuthentication
    public Set<String> getAssignablePermissions() {
        return roleService.getAssignablePermissions();
    }

    /**
     * Answers 200 once the service delete returns.
     */
    @DELETE
    @Path("{id}")
    @RequiresPermissions("roles:delete")
    public Response delete(@PathParam("id") UUID id) {
        roleService.delete(id);
        return Response.ok().build();
    }

    @POST
    @Path("{id}")
    @RequiresPermissions("roles:update")
    public Role update(@PathParam("id") UUID id, @NotNull RoleUpdateRequest request) {
        request.setId(id);
        validationService.validate(request);
        return roleService.update(request);
    }

}
