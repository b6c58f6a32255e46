/*
 * Exposes REST endpoints under aliasCollections for reading, updating, creating and deleting
 * NamedAliasCollection records kept in a Morphia Datastore, plus an endpoint that converts XML
 * alias configuration text to JSON without storing anything. Each endpoint is guarded by its own
 * Shiro permission. Get, update and delete first look the record up by its id field. Get and
 * update answer 204 when nothing matches, while delete throws EntityNotFoundException. A newly
 * created collection is stamped with the current user from UserService.
 */
package com.selleza.rest;

import com.selleza.aliases.XmlToJsonConverter;
import com.selleza.aliases.exceptions.ParsingException;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.exceptions.ErrorEntity;
import com.selleza.services.UserService;
import com.selleza.services.dto.NamedAliasCollectionUpdateRequest;
import com.selleza.storage.entities.NamedAliasCollection;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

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

@Path("aliasCollections")
@Produces(MediaType.APPLICATION_JSON)
public class AliasCollectionResource extends RestResource {

    private final UserService userService;
    private final Datastore datastore;

    @Inject
    public AliasCollectionResource(UserService userService, Datastore datastore) {
        this.userService = userService;
        this.datastore = datastore;
    }

    @GET
    @Path("{id}")
    @RequiresPermissions("alias_collections:read")
    public Response get(@PathParam("id") UUID id) {
        // Filters on the id field and takes the first match, or null when no document has that id.
        NamedAliasCollection namedAliasCollection = datastore
                .find(NamedAliasCollection.class)
                .filter(Filters.eq("id", id))
                .first();
        if (namedAliasCollection == null) {
            // A missing collection yields 204 with no body; delete below throws EntityNotFoundException instead.
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.ok(namedAliasCollection, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @Path("{id}")
    @RequiresPermissions("alias_collections:write")
    public Response update(@PathParam("id") UUID id, @NotNull NamedAliasCollectionUpdateRequest request) {
        NamedAliasCollection namedAliasCollection = datastore
                .find(NamedAliasCollection.class)
                .filter(Filters.eq("id", id))
                .first();
        if (namedAliasCollection == null) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        // Name and collection are copied straight from the request. This endpoint applies only
        // @NotNull to the request, not @Valid as create does, so the request's own field
        // constraints are not checked before the copy.
        namedAliasCollection.setName(request.getName());
        namedAliasCollection.setCollection(request.getCollection());
        // The entity was loaded with its id, so saving it writes the changes back to that same
        // record.
        datastore.save(namedAliasCollection);
        return Response.ok().build();
    }

    @POST
    @Path("convert")
    @RequiresPermissions("alias_collections:read")
    public Response convert(String configContent) {
        String result;
        try {
             // The raw request body is handed to the converter, and the JSON string it returns is
             // sent back unchanged.
             result = XmlToJsonConverter.aliasesJsonFromXml(configContent);
        } catch (ParsingException e) {
            // A ParsingException becomes a 400 with VALIDATION_FAILED and the parser's message as
            // the user message, so malformed XML is reported to the caller as a client error.
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(ErrorEntity.builder()
                            .errorCode(ErrorEntity.ErrorCode.VALIDATION_FAILED)
                            .userMessage(e.getMessage())
                            .build())
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        }
        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @RequiresPermissions("alias_collections:create")
    public Response create(@Valid @NotNull NamedAliasCollectionUpdateRequest request) {
        // The constructor takes the current user first, then the collection, then the name.
        NamedAliasCollection namedAliasCollection = new NamedAliasCollection(userService.getCurrentUser(), request.getCollection(), request.getName());
        datastore.save(namedAliasCollection);
        // Reads the id from the entity after save, so the save must come first.
        return createCreatedResponse(namedAliasCollection.getId());
    }

    @DELETE
    @Path("{id}")
    @RequiresPermissions("alias_collections:delete")
    public Response delete(@PathParam("id") UUID id) {
        // This lookup only decides between not-found and success. The delete itself is a separate
        // query filtered on the same id.
        NamedAliasCollection namedAliasCollection = datastore
                .find(NamedAliasCollection.class)
                .filter(Filters.eq("id", id))
                .first();
        if (namedAliasCollection == null) {
            throw new EntityNotFoundException("Alias collection does not exist");
        }
        datastore.find(NamedAliasCollection.class)
                .filter(Filters.eq("id", id)).delete();
        return Response.ok().build();
    }
}
