/*
 * Serves the "settings" endpoints: reading the latest settings with a derived email-notification
 * flag, and creating new settings after group validation. The read joins system settings, which
 * decide whether mail can be sent, with the user settings.
 */
package com.selleza.rest;

import com.selleza.services.SettingsService;
import com.selleza.services.SystemSettingsService;
import com.selleza.services.ValidationService;
import com.selleza.services.dto.SettingsCreateDto;
import com.selleza.services.valdation.GlobalSettings;
import com.selleza.storage.entities.Settings;

import javax.inject.Inject;
import javax.validation.groups.Default;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("settings")
@Produces({MediaType.APPLICATION_JSON})
public class SettingsResource extends RestResource {

  private final SettingsService settingsService;
  private final ValidationService validationService;
  private final SystemSettingsService systemSettingsService;

  @Inject
  public SettingsResource(SettingsService settingsService, SystemSettingsService systemSettingsService, ValidationService validationService) {
    this.settingsService = settingsService;
    this.systemSettingsService = systemSettingsService;
    this.validationService = validationService;
  }

  @GET
  @Path("latest")
  @RequiresPermissions("settings:read")
  public Settings getLatest() {
    var systemSettings = systemSettingsService.getLatest();
    // Emails count as enabled only when a mail configuration exists, sending is not disabled in
    // it, and a notifications definition exists.
    boolean emailsEnabled = systemSettings.getMailConfiguration() != null
      && !systemSettings.getMailConfiguration().isSendingEmailsDisabled()
      && systemSettings.getNotificationsDefinition() != null;

    var settings = settingsService.getLatest();
    var disabled = settings.getDisabled();
    // The stored flag is replaced by the derived one. For example, a mail configuration with
    // sending disabled gives emailsEnabled false, so emailNotifications is set to true, meaning
    // disabled.
    disabled.setEmailNotifications(!emailsEnabled);
    return Settings.updateDisabled(settings, disabled);
  }

  @POST
  @RequiresPermissions("settings:create")
  public Response create(SettingsCreateDto settingsDto) {
    // There is no @Valid on the body, so validation is called here against both the Default and
    // GlobalSettings groups before anything is created.
    validationService.validate(settingsDto, Default.class, GlobalSettings.class);
    var id = settingsService.create(settingsDto);
    return createCreatedResponse(id);
  }

}
