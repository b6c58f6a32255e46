/*
 * Serves device status as JSON, optionally merged with the device's latest data and its latest
 * config into one flat map. The POST endpoint asks DeviceStatusService to check a device and can
 * then reuse the GET logic to return the merged view. Access is gated by Shiro permission
 * annotations, plus one runtime permission check for the config part.
 */
package com.selleza.rest;

import com.selleza.services.ConfigService;
import com.selleza.services.DeviceService;
import com.selleza.services.DeviceStatusService;
import com.selleza.services.UserService;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.valdation.DeviceAccessible;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.Status;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("deviceStatuses")
@Produces(MediaType.APPLICATION_JSON)
public class DeviceStatusResource {

    private final DeviceStatusService statusService;
    private final DeviceService deviceService;
    private final ConfigService configService;
    private final ObjectMapper objectMapper;

    @Inject
    public DeviceStatusResource(
            DeviceStatusService statusService,
            DeviceService deviceService,
            ConfigService configService,
            UserService userService,
            ObjectMapper objectMapper
    ) {
        this.statusService = statusService;
        this.deviceService = deviceService;
        this.configService = configService;
        this.objectMapper = objectMapper;
    }

    @GET
    @RequiresPermissions("device_status:read")
    public List<Status> getStatusForAllDevices() {
        return statusService.getForAll();
    }

    /**
     * The unchecked suppression covers the raw Map cast of the converted latest object below.
     */
    @SuppressWarnings("unchecked")
    @GET
    @Path("{deviceId}")
    @RequiresPermissions("device_status:read")
    public Response getStatusForDevice(
            @DeviceAccessible @PathParam("deviceId") UUID deviceId,
            @QueryParam("sendLatest") String sendLatest,
            @QueryParam("sendConfig") String sendConfig
    ) {
        // The map starts empty, so a device with no status and no flags still yields 200 with an
        // empty JSON object.
        Status status = statusService.getForDevice(deviceId);

        Map<String, Object> map = new HashMap<>();

        if (status != null) {
            // Jackson flattens the status bean into the map's own class, so its properties become
            // top-level keys of the response.
            map.putAll(objectMapper.convertValue(status, map.getClass()));
        }

        // Only the presence of the parameter matters, not its value: "?sendLatest=false" or an
        // empty value still enables the merge.
        if (sendLatest != null) {
            Latest latest = deviceService.getLatestForDevice(deviceId);
            Map<String, Object> latestMap = (Map<String, Object>) objectMapper.convertValue(latest, Map.class);
            // Latest values are put after the status values, so a key present in both ends up with
            // the latest value. The "id" and "device" keys are skipped, so the status's id
            // survives.
            latestMap.forEach((k, v) -> {
                if (!k.equals("id") && !k.equals("device")) {
                    map.put(k, v);
                }
            });
        }

        // Without "configs:read" the config is silently left out instead of failing the request.
        if (sendConfig != null && SecurityUtils.getSubject().isPermitted("configs:read")) {
            RichConfig richConfig = configService.getLatestRichConfigForDevice(deviceId);
            map.put("latestConfig", richConfig);
        }

        return Response.ok(map).build();
    }

    @POST
    @Path("{deviceId}")
    @RequiresPermissions("device_status:check")
    public Response checkStatusForDevice(
            @DeviceAccessible @PathParam("deviceId") UUID deviceId,
            @QueryParam("sendRecent") String sendRecent,
            @QueryParam("sendLatest") String sendLatest,
            @QueryParam("sendConfig") String sendConfig
    ) {
        // The check is requested before the response form is chosen, so it runs even when
        // sendRecent is present. In that case its acceptance result is ignored.
        boolean requestAccepted = statusService.checkForDevice(deviceId);

        if (sendRecent != null) {
            return getStatusForDevice(deviceId, sendLatest, sendConfig);
        } else if (requestAccepted) {
            return Response.ok().build();
        } else {
            // A rejected check is reported as 406 with no body.
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

}
