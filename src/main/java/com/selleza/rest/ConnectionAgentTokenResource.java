/*
 * Manages connection agent tokens over REST under connectionAgentTokens. The endpoints fetch one
 * token or all, create one from a validated request, check whether a raw token string is usable,
 * and deactivate a token by id, each delegated to TokenService behind its own Shiro permission.
 */
package com.selleza.rest;

import com.selleza.services.dto.CreateConnectionAgentTokenRequest;
import com.selleza.services.remoteAgent.TokenService;
import com.selleza.storage.entities.ConnectionAgentToken;

import java.util.Collection;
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

@Path("connectionAgentTokens")
@Produces(MediaType.APPLICATION_JSON)
public class ConnectionAgentTokenResource extends RestResource {

    private final TokenService tokenService;

    @Inject
    public ConnectionAgentTokenResource(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    @GET
    @Path("{id}")
    @RequiresPermissions("connection_agent_tokens:read")
    public ConnectionAgentToken getOne(@PathParam("id") UUID tokenId) {
        return tokenService.getById(tokenId);
    }

    @GET
    @RequiresPermissions("connection_agent_tokens:read")
    public Collection<ConnectionAgentToken> getAll() {
        return tokenService.getAll();
    }

    @POST
    @RequiresPermissions("connection_agent_tokens:create")
    public Response create(@Valid CreateConnectionAgentTokenRequest request) {
        // The created response is built from the new token's id, not from the token object.
        ConnectionAgentToken token = tokenService.createToken(request);
        return createCreatedResponse(token.getId());
    }

    @POST
    @Path("verify")
    @RequiresPermissions("connection_agent_tokens:read")
    public boolean verify(String token) {
        // The token arrives as the raw request body, and the boolean result is returned as the
        // response body.
        return tokenService.confirmTokenUsable(token);
    }

    @DELETE
    @Path("{id}")
    @RequiresPermissions("connection_agent_tokens:delete")
    public Response deactivate(@PathParam("id") UUID tokenId) {
        // DELETE is mapped to deactivate rather than to a removal call, and it answers 200 without
        // inspecting any outcome.
        tokenService.deactivate(tokenId);
        return Response.ok().build();
    }
}
