/*
 * JAX-RS endpoints under "devices" let clients read and change devices and their configs, update
 * checks, notes, contacts, tags, connection addresses and performance statistics. Each method is
 * guarded by a Shiro permission annotation, and most of them check the path device id with
 * @DeviceAccessible before any work is done. After those checks, each method hands its work to one
 * of the injected services and turns the result into a JSON body or a bare status. Several
 * "request" endpoints turn a boolean result from a service into 200 OK or 406 Not Acceptable. The
 * only state is the set of service references fixed at construction.
 */
package com.selleza.rest;

import com.selleza.services.ConfigService;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceLatestService;
import com.selleza.services.DeviceService;
import com.selleza.services.DeviceTagService;
import com.selleza.services.DeviceUpdateService;
import com.selleza.services.PerformanceStatsService;
import com.selleza.services.ServiceControlService;
import com.selleza.services.dto.ConfigRestoreCreateResponse;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.ContactCreateRequest;
import com.selleza.services.dto.DeviceCreateDto;
import com.selleza.services.dto.DeviceRebootCreateRequest;
import com.selleza.services.dto.DeviceRebootCreateResponse;
import com.selleza.services.dto.DeviceUpdateDto;
import com.selleza.services.dto.NoteCreateRequest;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.ServiceControlResponse;
import com.selleza.services.valdation.DeviceAccessible;
import com.selleza.services.valdation.DeviceGroupAccessible;
import com.selleza.services.valdation.DevicesAccessible;
import com.selleza.services.valdation.SshConfigRequiredIfNoGlobal;
import com.selleza.storage.entities.Address;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Contact;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdateCheck;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.Note;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Tag;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("devices")
@Produces(MediaType.APPLICATION_JSON)
public class DeviceResource extends RestResource {
    private static final Logger logger = LoggerFactory.getLogger(DeviceResource.class);

    /**
     * These service references are assigned once in the constructor and never replaced, so every
     * request shares the same instances.
     */
    private final DeviceService deviceService;
    private final DeviceUpdateService deviceUpdateService;
    private final ConfigService configService;
    private final DeviceLatestService deviceLatestService;
    private final ServiceControlService serviceControlService;
    private final DeviceTagService deviceTagService;
    private final ConnectionAddressService connectionAddressService;
    private final PerformanceStatsService performanceStatsService;

    /**
     * The injector supplies all eight services. The constructor stores them without null checks.
     */
    @Inject
    public DeviceResource(DeviceService deviceService, DeviceUpdateService deviceUpdateService, ConfigService configService, DeviceLatestService deviceLatestService,
                          ServiceControlService serviceControlService, DeviceTagService deviceTagService, ConnectionAddressService connectionAddressService,
                          PerformanceStatsService performanceStatsService) {
        this.deviceService = deviceService;
        this.deviceUpdateService = deviceUpdateService;
        this.configService = configService;
        this.deviceLatestService = deviceLatestService;
        this.serviceControlService = serviceControlService;
        this.deviceTagService = deviceTagService;
        this.connectionAddressService = connectionAddressService;
        this.performanceStatsService = performanceStatsService;
    }

    /**
     * Unlike the routes that take an id, this method adds no per-device access annotation. The
     * list returned is whatever getAll yields.
     */
    @GET
    @RequiresPermissions("devices:read")
    public List<Device> all() {
        return deviceService.getAll();
    }

    @GET
    @Path("{id}")
    @RequiresPermissions("devices:read")
    public Device get(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return deviceService.getById(deviceId);
    }

    @POST
    @RequiresPermissions("devices:create")
    public Response create(@Valid @NotNull DeviceCreateDto data) {
        Device device = deviceService.create(data);
        return createCreatedResponse(device.getId());
    }

    @PUT
    @Path("{id}")
    @RequiresPermissions("devices:update")
    public Device fullUpdate(@DeviceAccessible @PathParam("id") UUID deviceId, @Valid @NotNull DeviceUpdateDto data) {
        // The path id overwrites any id in the body, so the update always targets the device that
        // passed the @DeviceAccessible check.
        data.setId(deviceId);
        return deviceService.fullUpdate(data);
    }

    @DELETE
    @Path("{id}")
    @RequiresPermissions("devices:delete")
    public Response deleteDevice(@DeviceAccessible @PathParam("id") UUID id) {
        // The false flag is passed through unchanged. A false result becomes 406 rather than an
        // error body.
        boolean requestAccepted = deviceService.requestDeletionOfDevice(id, false);
        if (requestAccepted) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

    @POST
    @Path("{id}/sshconfig")
    @RequiresPermissions("devices:update")
    public Device updateSshConfig(@DeviceAccessible @PathParam("id") UUID deviceId, @Valid @SshConfigRequiredIfNoGlobal SshConfig data) {
        return deviceService.updateSshConfig(deviceId, data);
    }

    @POST
    @Path("{id}/location")
    @RequiresPermissions("devices:update")
    public Device updateLocation(@DeviceAccessible @PathParam("id") UUID deviceId, @Valid Address data) {
        return deviceService.updateLocation(deviceId, data);
    }

    @POST
    @Path("{id}/intervals")
    @RequiresPermissions("devices:update")
    public Device updateIntervals(@DeviceAccessible @PathParam("id") UUID deviceId, @Valid Intervals data) {
        return deviceService.updateIntervals(deviceId, data);
    }

    @POST
    @Path("{id}/disabled")
    @RequiresPermissions("devices:update")
    public Device updateDisabled(@DeviceAccessible @PathParam("id") UUID deviceId, @Valid Disabled disabled) {
        return deviceService.updateDisabled(deviceId, disabled);
    }

    @POST
    @Path("{id}/deviceGroup")
    @RequiresPermissions("devices:update")
    public Device updateDeviceGroup(@DeviceAccessible @PathParam("id") UUID deviceId, @DeviceGroupAccessible UUID deviceGroupId) {
        return deviceService.updateDeviceGroup(deviceId, deviceGroupId);
    }

    @POST
    @Path("{id}/tags")
    @RequiresPermissions("devices:update")
    public Device updateTags(@DeviceAccessible @PathParam("id") UUID deviceId, Set<Tag> tags) {
        return deviceService.updateTags(deviceId, tags);
    }

    /**
     * Shiro requires both listed permissions by default. The single device id is wrapped in a
     * one-element list because the search DTO takes a list of devices.
     */
    @GET
    @Path("{id}/configs")
    @RequiresPermissions({"devices:read", "configs:read"})
    public List<Config> getConfigs(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return configService.search(new ConfigsSearchDto(Collections.singletonList(deviceId)));
    }

    @POST
    @Path("{id}/configs")
    @RequiresPermissions("configs:create")
    public Response requestConfigCheck(@DeviceAccessible @PathParam("id") UUID deviceId) {
        // Only configs:create is required here, not devices:update.
        boolean requestAccepted = configService.requestConfigCheckForDevice(deviceId);
        if (requestAccepted) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

    /**
     * Restores an older config of the device; the restore runs as a device task, its state is read
     * at configs/restore/{restoreId} and under JSON:API configRestores and configRestoreRequests.
     */
    @POST
    @Path("{id}/configs/{configId}/restore")
    @RequiresPermissions("devices:update")
    public ConfigRestoreCreateResponse requestConfigRestore(@DeviceAccessible @PathParam("id") UUID deviceId, @PathParam("configId") UUID configId) {
        // The service takes configId first and deviceId second. Both are UUIDs, so swapping them
        // would still compile.
        return configService.requestConfigRestoreOnDevice(configId, deviceId);
    }

    /**
     * Reboots the devices; each reboot runs as a device task, read under JSON:API deviceReboots and
     * deviceRebootRequests.
     */
    @POST
    @Path("reboots")
    @RequiresPermissions("device_updates:create")
    public DeviceRebootCreateResponse requestReboots(@Valid @NotNull DeviceRebootCreateRequest data) {
        // No device id appears in the path, so the devices to reboot come from the validated
        // request body. Access is gated by device_updates:create.
        return deviceService.requestRebootOfDevices(data);
    }

    @GET
    @Path("{id}/configs/latest")
    @RequiresPermissions({"devices:read", "configs:read"})
    @Produces(MediaType.APPLICATION_XML)
    public String getLatestConfigXml(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return configService.getLatestForDevice(deviceId).getContent();
    }

    @GET
    @Path("{id}/configs/latestCached")
    @RequiresPermissions({"devices:read", "configs:read"})
    public RichConfig getLatestCachedConfig(@DeviceAccessible @PathParam("id") UUID deviceId) {
        // This returns the RichConfig form as JSON, unlike the raw XML of the "latest" route.
        return configService.getLatestRichConfigForDevice(deviceId);
    }

    @POST
    @Path("{id}/updateChecks")
    @RequiresPermissions("device_update_checks:create")
    public Response requestUpdateCheck(@DeviceAccessible @PathParam("id") UUID deviceId) {
        // As with config checks, the service's accept flag maps to 200 or 406.
        boolean requestAccepted = deviceUpdateService.requestUpdateCheckForDevice(deviceId);
        if (requestAccepted) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

    @GET
    @Path("{id}/updateChecks")
    @RequiresPermissions("device_update_checks:read")
    public List<DeviceUpdateCheck> getUpdateChecks(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return deviceUpdateService.getUpdateChecksForDevice(deviceId);
    }

    /**
     * This returns only the newest update check, while the route above it returns the full list.
     */
    @GET
    @Path("{id}/updateChecks/latest")
    @RequiresPermissions("device_update_checks:read")
    public DeviceUpdateCheck getUpdateCheck(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return deviceUpdateService.getLatestUpdateCheckForDevice(deviceId);
    }

    @GET
    @Path("{id}/updates")
    @RequiresPermissions("device_updates:read")
    public List<DeviceUpdate> getUpdates(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return deviceUpdateService.getUpdatesForDevice(deviceId);
    }

    @GET
    @Path("{id}/notes")
    @RequiresPermissions("notes:read")
    public List<Note> getNotes(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return deviceService.getNotesForDevice(deviceId);
    }

    @GET
    @Path("{id}/latest")
    @RequiresPermissions("devices:read")
    public Latest getLatest(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return deviceService.getLatestForDevice(deviceId);
    }

    @POST
    @Path("{id}/notes")
    @RequiresPermissions("notes:create")
    public Response createNote(@DeviceAccessible @PathParam("id") UUID deviceId, @Valid @NotNull NoteCreateRequest data) {
        // The response is 201 Created with no body; the client finds the note through the Location
        // header.
        Note note = deviceService.createNote(deviceId, data);
        // The Location header is built from the device id and note id substituted into
        // "{id}/notes/{noteId}".
        return Response.created(getUriBuilderToSelf().path("{id}/notes/{noteId}").build(deviceId, note.getId())).build();
    }

    @DELETE
    @Path("{deviceId}/notes/{noteId}")
    @RequiresPermissions("notes:delete")
    public Response deleteNote(@DeviceAccessible @PathParam("deviceId") UUID deviceId, @PathParam("noteId") UUID noteId) {
        deviceService.deleteNote(deviceId, noteId);
        return Response.ok().build();
    }

    @GET
    @Path("{id}/contacts")
    @RequiresPermissions("contacts:read")
    public List<Contact> getContacts(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return deviceService.getContactsDevice(deviceId);
    }

    @POST
    @Path("{id}/contacts")
    @RequiresPermissions("contacts:create")
    public Response createContact(@DeviceAccessible @PathParam("id") UUID deviceId, @Valid @NotNull ContactCreateRequest data) {
        // Contacts follow the same 201 Created pattern as notes.
        Contact contact = deviceService.createContact(deviceId, data);
        // As with notes, the device id and contact id fill the "{id}" and "{contactId}" variables
        // of the Location path.
        return Response.created(getUriBuilderToSelf().path("{id}/contacts/{contactId}").build(deviceId, contact.getId())).build();
    }

    @DELETE
    @Path("{deviceId}/contacts/{contactId}")
    @RequiresPermissions("contacts:delete")
    public Response deleteContact(@DeviceAccessible @PathParam("deviceId") UUID deviceId, @PathParam("contactId") UUID contactId) {
        // As with notes, the result is 200 whenever the service call returns normally.
        deviceService.deleteContact(deviceId, contactId);
        return Response.ok().build();
    }

    /**
     * POST on a contact's own path updates it. The create DTO is reused, so an update is validated
     * the same way as a creation.
     */
    @POST
    @Path("{deviceId}/contacts/{contactId}")
    @RequiresPermissions("contacts:update")
    public Contact updateContact(@DeviceAccessible @PathParam("deviceId") UUID deviceId, @PathParam("contactId") UUID contactId, @Valid @NotNull ContactCreateRequest data) {
        return deviceService.updateContact(deviceId, contactId, data);
    }

    @DELETE
    @Path("{deviceId}/antilockout")
    @RequiresPermissions("devices:update")
    public Response deleteAntiLockout(@DeviceAccessible @PathParam("deviceId") UUID deviceId) {
        // A false result here becomes 404 Not Found, not the 406 used by the request endpoints.
        if (deviceLatestService.deleteAntiLockout(deviceId)) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    @Path("{id}/serviceControl")
    @RequiresPermissions("devices:update")
    public Response serviceControl(@DeviceAccessible @PathParam("id") UUID deviceId, @NotNull ServiceControlRequest request) {
        // Copying the path id into the request means the service sees the access-checked device
        // even if the body carried another id. Only @NotNull applies here, with no @Valid.
        request.setDeviceId(deviceId);
        ServiceControlResponse response = serviceControlService.handleServiceRequest(deviceId, request);
        return Response.ok(response).build();
    }

    @GET
    @Path("tags")
    @RequiresPermissions("devices:read")
    public List<DeviceTag> getAllDeviceTags() {
        return deviceTagService.getAllTags();
    }

    @POST
    @Path("tags/{tag}")
    @RequiresPermissions("devices:update")
    public Response addTagToDevices(@PathParam("tag") Tag tag, @DevicesAccessible Set<UUID> devices) {
        long count = deviceTagService.addTagToDevices(tag, devices);
        return Response.ok(ImmutableMap.of("updated", count)).build();
    }

    /**
     * PATCH removes the tag only from the listed devices. The DELETE overload below removes it
     * from all devices, and the HTTP method picks between them.
     */
    @PATCH
    @Path("tags/{tag}")
    @RequiresPermissions("devices:update")
    public Response deleteTagFromDevices(@PathParam("tag") Tag tag, @DevicesAccessible Set<UUID> devices) {
        long count = deviceTagService.removeTagFromDevices(tag, devices);
        return Response.ok(ImmutableMap.of("updated", count)).build();
    }

    /**
     * No device set is taken here, so every device carrying the tag is affected. The count is
     * reported in the same "updated" map.
     */
    @DELETE
    @Path("tags/{tag}")
    @RequiresPermissions("devices:update")
    public Response deleteTagFromDevices(@PathParam("tag") Tag tag) {
        long count = deviceTagService.removeTagFromAllDevices(tag);
        return Response.ok(ImmutableMap.of("updated", count)).build();
    }

    @POST
    @Path("{id}/backupConnectionAddresses")
    @RequiresPermissions("devices:update")
    public Response updateBackupConnectionAddresses(@DeviceAccessible @PathParam("id") UUID deviceId, @Size(max = 10) @Valid LinkedHashSet<ConnectionAddress> backupConnectionAddresses) {
        // A missing body becomes an empty list rather than null, and the ArrayList copy keeps the
        // set's order for the service. The reply carries the list the service returns, not the
        // input.
        List<ConnectionAddress> backupList = backupConnectionAddresses != null ? new ArrayList<>(backupConnectionAddresses) : Collections.emptyList();
        List<ConnectionAddress> newAddresses = deviceService.updateConnectionAddresses(deviceId, backupList);
        return Response.ok(newAddresses).build();
    }

    @POST
    @Path("{id}/connectionAddressToUse")
    @RequiresPermissions("devices:update")
    public Response switchToConnectionAddress(@DeviceAccessible @PathParam("id") UUID deviceId, @Valid ConnectionAddress addressToSwitch) {
        // The device entity is loaded first because forceJumpToAddress takes a Device, not an id.
        Device device = deviceService.getById(deviceId);
        connectionAddressService.forceJumpToAddress(device, addressToSwitch);
        return Response.ok().build();
    }

    @GET
    @Path("{id}/performanceStats")
    @RequiresPermissions({"devices:read","performance_check:read"})
    public Response getPerformanceStats(@DeviceAccessible @PathParam("id") UUID deviceId) {
        // Both permissions are required. The statistics object is wrapped in a 200 response as
        // returned.
        return Response.ok(performanceStatsService.getStatistics(deviceId)).build();
    }
}
