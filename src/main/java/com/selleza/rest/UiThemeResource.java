/*
 * Stores and serves a single UI theme: a custom logo and a color theme name. The GET endpoints
 * read the first stored theme through get() and fall back to a bundled SVG logo or the name
 * "selleza" when no usable theme is found. POST turns a request into a UiTheme, decoding the logo
 * from a data-URI style string, saves it and then deletes every other theme document. DELETE
 * removes all themes, so later reads return the defaults.
 */
package com.selleza.rest;

import com.selleza.services.PermissionsService;
import com.selleza.services.dto.UiThemeCreateRequest;
import com.selleza.storage.entities.UiTheme;
import com.google.common.io.ByteStreams;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.filters.Filters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("ui-theme")
public class UiThemeResource extends RestResource {

    /**
     * Returned by getColorTheme whenever no stored color theme qualifies.
     */
    private static final String DEFAULT_COLOR_THEME = "selleza";

    private final Datastore datastore;
    private final PermissionsService permissionsService;

    @Inject
    public UiThemeResource(Datastore datastore, PermissionsService permissionsService) {
        this.datastore = datastore;
        this.permissionsService = permissionsService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public UiTheme get() {
        // first() yields null when no theme is stored, which is why both callers check for null.
        return datastore.find(UiTheme.class).first();
    }

    @GET
    @Path("/logo")
    public Response getLogo() {
        UiTheme currentTheme = get();

        // The stored logo is served only when the raw string, the decoded bytes and the media type
        // are all present and getMaxPermission() returns non-null; otherwise the default logo is
        // sent.
        if (currentTheme != null && currentTheme.getLogo() != null && currentTheme.getLogoData() != null &&
            currentTheme.getLogoMediaType() != null && permissionsService.getMaxPermission() != null) {
            return Response.ok(currentTheme.getLogoData(), currentTheme.getLogoMediaType()).build();
        }

        // If no logo was found return default logo
        try (final InputStream logoStream = this.getClass().getResourceAsStream( "/web/dist/imgs/common/logo.svg" )) {
            return Response.ok(getAllBytesFrom(logoStream), "image/svg+xml").build();
        } catch(Exception e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    private byte[] getAllBytesFrom(InputStream logoStream) throws IOException {
        return ByteStreams.toByteArray(logoStream);
    }

    @GET
    @Path("/colorTheme")
    public Response getColorTheme() {
        UiTheme currentTheme = get();

        if (currentTheme != null && currentTheme.getColorTheme() != null &&
                permissionsService.getMaxPermission() != null) {
            return Response.ok(currentTheme.getColorTheme()).build();
        }

        // If no theme name was found return default name
        return Response.ok(DEFAULT_COLOR_THEME).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermissions("uitheme_settings:create")
    public Response create(@Valid UiThemeCreateRequest createRequest) {
        UiTheme newTheme = createNewUiThemeFromRequest(createRequest);
        datastore.save(newTheme);
        // The new theme is saved first so its id exists to exclude; multi(true) deletes every
        // other theme, not only the first match.
        datastore.find(UiTheme.class)
                .filter(Filters.ne("id", newTheme.getId()))
                .delete(new DeleteOptions().multi(true));
        return createCreatedResponse(newTheme.getId());
    }

    @DELETE
    @RequiresPermissions("uitheme_settings:create")
    public Response delete() {
        datastore.find(UiTheme.class).delete(new DeleteOptions().multi(true));
        return Response.ok().build();
    }

    private UiTheme createNewUiThemeFromRequest(@Valid UiThemeCreateRequest createRequest) {
        UiTheme.UiThemeBuilder builder = UiTheme.builder();

        String logo = createRequest.getLogo();
        builder.logo(logo);

        builder.colorTheme(createRequest.getColorTheme());

        // Example logo "data:image/png;base64,AAAA" splits on ',' into "data:image/png;base64" and
        // "AAAA". The payload is Base64-decoded into logoData, and the text between ':' and ';'
        // gives "image/png". A null logo leaves data and type unset, and extra commas are
        // rejected.
        if (logo != null) {
            String[] parts = logo.split(",");

            if (parts.length != 2) {
                throw new IllegalArgumentException("Logo string must be in valid format");
            }

            builder.logoData(Base64.getDecoder().decode(parts[1]));
            builder.logoMediaType(parts[0].split(":")[1].split(";")[0]);
        }

        return builder.build();
    }
}
