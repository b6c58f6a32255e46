/*
 * Offers REST endpoints under connectionAgent for reading the agent server's status, setting the
 * next tunnel port, reading the latest plugin versions, and asking agents to update plugins or
 * check their versions. Status is assembled from ConnectionAgentService and the port reservation
 * service. When the server is started and the caller asks for sessions, the active devices are
 * narrowed to those the current user may access, using DeviceGroupService. The update and version
 * endpoints return 200 when the service accepts the request and 406 when it does not.
 */
package com.selleza.rest;

import com.selleza.services.DeviceGroupService;
import com.selleza.services.dto.AllowedDevices;
import com.selleza.services.dto.ConnectionAgentConfigurationUpdateRequest;
import com.selleza.services.dto.ConnectionAgentStatus;
import com.selleza.services.dto.UpdateConnectionAgentRequest;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsService;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.storage.entities.ConnectionAgentPlugins;
import com.selleza.storage.entities.Device;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("connectionAgent")
@Produces(MediaType.APPLICATION_JSON)
public class ConnectionAgentResource {

    private final DeviceGroupService deviceGroupService;
    private final ConnectionAgentService connectionAgentService;
    private final ConnectionAgentReservedPortsService portReservationService;

    @Inject
    public ConnectionAgentResource(DeviceGroupService deviceGroupService,
                                   ConnectionAgentService connectionAgentService,
                                   ConnectionAgentReservedPortsService portReservationService) {
        this.deviceGroupService = deviceGroupService;
        this.connectionAgentService = connectionAgentService;
        this.portReservationService = portReservationService;
    }

    @GET
    @RequiresPermissions("connection_agent_configuration:read")
    public ConnectionAgentStatus getStatus(@QueryParam("includeActiveSessions") String includeActiveSessions) {
        ConnectionAgentStatus.ConnectionAgentStatusBuilder builder = ConnectionAgentStatus.builder();
        boolean started = connectionAgentService.isStarted();
        builder.started(started);
        builder.publicKey(connectionAgentService.getServerPublicKeyString());
        builder.port(connectionAgentService.getServerPort());
        builder.lastUsedPort(portReservationService.lastTunnelPort());

        // Only the presence of the query parameter matters: includeActiveSessions=false still
        // includes sessions, because only a null value turns them off. Sessions are also skipped
        // while the server is stopped, which leaves activeDevices unset.
        if (started && includeActiveSessions != null) {
            Set<UUID> deviceIds = getUuidsOfConnectedAndAllowedDevices();
            builder.activeDevices(deviceIds);
        }
        return builder.build();
    }

    @POST
    @RequiresPermissions("connection_agent_configuration:update")
    public Response updateConfiguration(@Valid ConnectionAgentConfigurationUpdateRequest request) {
        // Only the next tunnel port is taken from the request. @Valid lets the DTO's constraints
        // reject a bad value before this line runs.
        portReservationService.setNextTunnelPort(request.getNextTunnelPort());
        return Response.ok().build();
    }

    @GET
    @Path("/plugins")
    public Response getConnectionAgentLatestPluginVersions() {
        ConnectionAgentPlugins plugins = connectionAgentService.getLatestPluginVersions();
        // A null result from the service becomes 204 rather than an empty JSON body.
        if (plugins != null) {
            return Response.ok(plugins, MediaType.APPLICATION_JSON_TYPE).build();
        }
        else {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
    }

    @POST
    @Path("update")
    @RequiresPermissions("devices:update")
    public Response updateConnectionAgent(@Valid @NotNull UpdateConnectionAgentRequest dto) {
        // A declined request becomes 406 with no body explaining why.
        boolean requestAccepted = connectionAgentService.requestConnectionAgentPluginUpdate(dto);
        if (requestAccepted) {
            return Response.ok().build();
        }
        else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

    @POST
    @Path("version")
    @RequiresPermissions("devices:read")
    public Response checkConnectionAgentVersion(@Valid @NotNull UpdateConnectionAgentRequest dto) {
        // This uses the same request DTO as the update endpoint but only triggers a version check,
        // and it needs only devices:read.
        boolean requestAccepted = connectionAgentService.requestConnectionAgentPluginVersionsCheck(dto);
        if (requestAccepted) {
            return Response.ok().build();
        }
        else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

    /**
     * Intersects the active-session device ids with the user's allowed devices only when the user
     * is restricted; otherwise the service's set is returned unchanged. Example: sessions {A, B,
     * C} and allowed devices {B, D} give {B}.
     */
    private  Set<UUID> getUuidsOfConnectedAndAllowedDevices() {
        Set<UUID> deviceIds = connectionAgentService.getDevicesWithActiveSessions();
        AllowedDevices limitedTo = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
        if (limitedTo.cannotAccessAll()) {
            deviceIds = limitedTo.getDevices().stream()
                    .map(Device::getId)
                    .filter(deviceIds::contains)
                    .collect(Collectors.toSet());
        }
        return deviceIds;
    }
}
