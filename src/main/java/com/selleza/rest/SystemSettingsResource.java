/*
 * Serves the "systemSettings" endpoints: reading the latest system settings or just their proxy
 * part, creating new settings, reporting whether online maps may be used, and sending a test
 * email. Each method reads or passes data through SystemSettingsService or
 * CheckEmailSettingsService and shapes the response.
 */
package com.selleza.rest;

import com.selleza.services.CheckEmailSettingsService;
import com.selleza.services.SystemSettingsService;
import com.selleza.services.dto.CheckEmailSettingsRequest;
import com.selleza.services.dto.CheckEmailSettingsResponse;
import com.selleza.services.dto.SystemSettingsCreateDto;
import com.selleza.storage.entities.ProxySettings;
import com.selleza.storage.entities.SystemSettings;

import java.util.List;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("systemSettings")
@Produces({MediaType.APPLICATION_JSON})
public class SystemSettingsResource extends RestResource {

  private final SystemSettingsService systemSettingsService;
  private final CheckEmailSettingsService checkEmailSettingsService;

  @Inject
  public SystemSettingsResource(
      SystemSettingsService systemSettingsService,
      CheckEmailSettingsService checkEmailSettingsService) {
    this.systemSettingsService = systemSettingsService;
    this.checkEmailSettingsService = checkEmailSettingsService;
  }

  @GET
  @Path("/latest")
  @RequiresPermissions("system_settings:read")
  public SystemSettings get() {
    return systemSettingsService.getLatest();
  }

  // The proxy part is guarded by direct_view:read rather than system_settings:read, so it can be
  // read without full settings access.
  @GET
  @Path("/latest/proxySettings")
  @RequiresPermissions("direct_view:read")
  public ProxySettings getProxySettings() {
    return systemSettingsService.getLatest().getProxySettings();
  }

  @POST
  @RequiresPermissions("system_settings:create")
  public Response create(@Valid @NotNull SystemSettingsCreateDto settingsDto) {
    var id = systemSettingsService.create(settingsDto);
    return createCreatedResponse(id);
  }

  // Has no permission annotation and answers with the body "true" or "false", taken from the
  // latest settings.
  @GET
  @Path("/canUseOnlineMaps")
  public Response canUseOnlineMaps() {
    if (systemSettingsService.getLatest().canUseOnlineMaps()) {
      return Response.ok("true").build();
    } else {
      return Response.ok("false").build();
    }
  }

  // Sending a test message needs the same permission as creating settings.
  @POST
  @Path("checkEmail")
  @RequiresPermissions("system_settings:create")
  public Response checkEmail(@Valid CheckEmailSettingsRequest request) {
    List<String> result =
        checkEmailSettingsService.sendTestMessage(
            request.getMailConfiguration(), request.getToAddresses());
    // An empty list from the service means success and gives a null detail list; any entries are
    // returned with success set to false.
    if (result.isEmpty()) {
      return Response.ok(new CheckEmailSettingsResponse(true, null)).build();
    } else {
      return Response.ok(new CheckEmailSettingsResponse(false, result)).build();
    }
  }
}
