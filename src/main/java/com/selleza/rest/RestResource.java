package com.selleza.rest;

import com.selleza.app.configuration.MainConfiguration;

import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;

public abstract class RestResource {

    /**
     * The field is injected rather than passed in, so subclass constructors need not forward it.
     * It is not yet set while a constructor runs.
     */
    @Inject
    private MainConfiguration mainConfiguration;

    protected UriBuilder getUriBuilderToSelf() {
        return UriBuilder.fromUri(mainConfiguration.getBaseUri()).path(this.getClass());
    }

    /**
     * The "{id}" template is filled with the id, for example ".../roles/<uuid>".
     */
    protected Response createCreatedResponse(UUID id) {
        return Response.created(getUriBuilderToSelf().path("{id}").build(id)).build();
    }

    /**
     * A null, empty or whitespace-only prefix throws. Prefix "x" gives ".../<resource
     * path>/x/<id>".
     */
    protected Response createCreatedResponse(UUID id, String pathPrefix) {
        if (StringUtils.isBlank(pathPrefix)) {
            throw new IllegalArgumentException("Path prefix cannot be blank.");
        }

        return Response.created(getUriBuilderToSelf().path(pathPrefix).path("{id}").build(id)).build();
    }

}
