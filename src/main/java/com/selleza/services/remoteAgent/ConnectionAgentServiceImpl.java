/*
 * Runs an embedded SSH server for connection agents on a background thread and keeps per-session
 * state that later calls read. When the service runs, startSshd sets up public-key-only login, a
 * host key from KeyService and a forwarding filter. At login the authenticator looks up the device
 * by its key, clears its anti-lockout record, and stores the device id and two permitted tunnel
 * ports as session properties. The forwarding filter, the kill methods and the active-device
 * listing all read those same properties. The plugin methods store the latest plugin versions and
 * queue update or version-check tasks for devices.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.DeviceLatestService;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.TunnelPorts;
import com.selleza.services.dto.ConnectionAgentPluginsDto;
import com.selleza.services.dto.UpdateConnectionAgentRequest;
import com.selleza.storage.entities.ConnectionAgentPlugins;
import com.selleza.storage.entities.Device;
import com.selleza.tasks.TaskFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AbstractExecutionThreadService;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.io.IOException;
import java.net.URL;
import java.security.PublicKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.keyprovider.MappedKeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.forward.ForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;
import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConnectionAgentServiceImpl extends AbstractExecutionThreadService implements ConnectionAgentService {
    /**
     * Session property key holding the client's public key; it is set only for register and attach
     * logins.
     */
    public static final String CLIENT_PUBLICKEY = "CLIENT-PUBLICKEY";
    /**
     * Session property keys for the two tunnel ports a session may listen on; reads fall back to
     * -1 when they were never set.
     */
    private static final String MAIN_TUNNEL_PORT = "MAIN-TUNNEL-PORT";
    private static final String DV_TUNNEL_PORT = "DV-TUNNEL-PORT";
    /**
     * Session property key holding the device UUID, set only when the login key belongs to a known
     * device.
     */
    static final String DEVICE_ID = "DEVICE-ID";

    private static final Logger logger = LoggerFactory.getLogger(ConnectionAgentServiceImpl.class);
    /**
     * Any other username is rejected before the device lookup happens.
     */
    private static final Set<String> ALLOWED_USERNAMES = new TreeSet<>(Arrays.asList("robot", "register", "attach"));
    /**
     * Handed to the session factory, which passes it to every session it creates.
     */
    private static final Duration INBOUND_SILENCE_TIMEOUT = Duration.ofSeconds(120);
    /**
     * When a device's agent logs in again, its older sessions that send nothing within this time
     * after a probe are closed (StaleSessionProber).
     */
    private static final Duration STALE_SESSION_PROBE_TIMEOUT = Duration.ofSeconds(15);

    private final CommandFactory commandFactory;
    private final TaskFactory taskFactory;
    private final ConnectionAgentReservedPortsService reservedPortsService;
    private final DeviceLatestService deviceLatestService;
    private final DeviceTaskService deviceTaskService;
    private final KeyService keyService;
    /**
     * Zero or negative disables the SSH server entirely, and startSshd returns without creating
     * it.
     */
    private final int port;
    private final String pluginsUrl;
    private final Datastore datastore;
    /**
     * Null until startSshd first creates it; while it is null, the session-querying methods return
     * early or return an empty result.
     */
    private SshServer sshd;

    @Inject
    public ConnectionAgentServiceImpl(
        Datastore datastore,
        CommandFactory commandFactory,
        TaskFactory taskFactory,
        ConnectionAgentReservedPortsService reservedPortsService,
        DeviceLatestService deviceLatestService,
        DeviceTaskService deviceTaskService,
        KeyService keyService,
        @Named("connectionAgentPort") int port,
        @Named("connectionAgentPluginsUrl") String pluginsUrl) {
        this.datastore = datastore;
        this.commandFactory = commandFactory;
        this.taskFactory = taskFactory;
        this.reservedPortsService = reservedPortsService;
        this.deviceLatestService = deviceLatestService;
        this.deviceTaskService = deviceTaskService;
        this.keyService = keyService;
        this.port = port;
        this.pluginsUrl = pluginsUrl;
    }

    /**
     * The method is synchronized and checks for null, so the server is configured at most once;
     * start failures are logged rather than thrown.
     */
    private synchronized void startSshd() {
        if (port <= 0) {
            logger.debug("Not starting Connection Agent Service, because disabled.");
            return;
        }

        if (sshd == null) {
            try {
                sshd = SshServer.setUpDefaultServer();
                sshd.setPort(port);
                sshd.setSessionFactory(new ConnectionAgentSessionFactory(sshd, INBOUND_SILENCE_TIMEOUT));
                sshd.addSessionListener(new StaleSessionProber(sshd, STALE_SESSION_PROBE_TIMEOUT));
                sshd.setPublickeyAuthenticator(getPublicKeyAuthenticator());
                sshd.setKeyPairProvider(getKeyPairProvider());
                sshd.setForwardingFilter(getForwardingFilter());
                sshd.setCommandFactory(commandFactory);
                // Public key is the only user auth method, so every login goes through the
                // authenticator built below.
                sshd.setUserAuthFactories(Collections.singletonList(UserAuthPublicKeyFactory.INSTANCE));
                sshd.start();

                logger.info("Started ConnectionAgent service.");
            } catch (Exception exception) {
                logger.error("Cannot start ConnectionAgent service!");
                logger.debug("Problem starting internal SSHD.", exception);
            }
        }
    }

    private KeyPairProvider getKeyPairProvider() {
        // KeyService loads the host key on first call, or creates and persists it.
        return new MappedKeyPairProvider(keyService.getServerKeyPair());
    }

    private ForwardingFilter getForwardingFilter() {
        // Agent forwarding, X11 and direct connections are refused. Only remote port listening is
        // allowed, and only on the session's own tunnel ports.
        return new ForwardingFilter() {
            @Override
            public boolean canForwardAgent(Session session, String requestType) {
                return false;
            }

            @Override
            public boolean canListen(SshdSocketAddress address, Session session) {
                // Example: a device with main port 2200 and dv port 2201 may listen on 2200 or
                // 2201, and a request for 2202 is refused. A session with no stored ports reads -1
                // for both.
                return address.getPort() == session.getIntProperty(MAIN_TUNNEL_PORT, -1) ||
                    address.getPort() == session.getIntProperty(DV_TUNNEL_PORT, -1);
            }

            @Override
            public boolean canConnect(TcpForwardingFilter.Type type, SshdSocketAddress address, Session session) {
                return false;
            }

            @Override
            public boolean canForwardX11(Session session, String requestType) {
                return false;
            }
        };
    }

    private PublickeyAuthenticator getPublicKeyAuthenticator() {
        // Returns true for every allowed username whatever the key. The key only selects the
        // device id and tunnel ports stored in the session, so a key matching neither a device nor
        // a reservation gets no tunnel ports.
        return (username, key, session) -> {
            if (!ALLOWED_USERNAMES.contains(username)) {
                return false;
            }

            Device device = ConnectionAgentService.getDeviceByKey(key, datastore);
            cleanAntilockoutIfNeeded(device);
            putAllowedPortNumbersInSessionIfAuthorizedOrReserved(key, session, device);

            // Only register and attach logins keep the key as a session property; robot logins do
            // not.
            if ("register".equals(username) || "attach".equals(username)) {
                session.getProperties().put(CLIENT_PUBLICKEY, key);
            }
            return true;
        };
    }

    /**
     * Runs on every login with an allowed username; keys with no matching device skip it.
     */
    private void cleanAntilockoutIfNeeded(Device device) {
        if (device != null) {
            deviceLatestService.deleteAntiLockout(device.getId());
        }
    }

    /**
     * A known device's ports come from its remote configuration, and its id is recorded. Otherwise
     * the key may still have ports reserved for it. Device ports win over any reservation for the
     * same key.
     */
    private void putAllowedPortNumbersInSessionIfAuthorizedOrReserved(PublicKey key, ServerSession session, Device device) {
        TunnelPorts tp;
        if (device != null) {
            tp = new TunnelPorts(
                device.getRemoteConfig().getMainTunnelPort(),
                device.getRemoteConfig().getDvTunnelPort());
            session.getProperties().put(DEVICE_ID, device.getId());
        } else {
            // orElse(null) turns a missing reservation into the no-ports case below.
            tp = reservedPortsService.tunnelPortsAllowedForPublicKey(key).orElse(null);
        }
        // With no ports found the properties stay unset, so the forwarding filter and
        // killSessionsWithTunnelPorts read -1.
        if (tp != null) {
            session.getProperties().put(MAIN_TUNNEL_PORT, tp.getMain());
            session.getProperties().put(DV_TUNNEL_PORT, tp.getDv());
        }
    }

    @Override
    public boolean isStarted() {
        // False while the server has not been created, and also when it was created but is not
        // started.
        return sshd != null && sshd.isStarted();
    }

    @Override
    public String getServerPublicKeyString() {
        return keyService.getServerPublicKeyString();
    }

    @Override
    public int getServerPort() {
        // Returns the configured port even when the server is disabled or not running.
        return port;
    }

    @Override
    public void killSessionsWithTunnelPorts(Set<Integer> tunnelPorts) {
        if (sshd == null) {
            return;
        }

        // close(true) closes each matching session at once rather than gracefully. Sessions
        // without stored ports read -1 and match only if the set holds -1.
        for (AbstractSession session : sshd.getActiveSessions()) {
            if (tunnelPorts.contains(session.getIntProperty(MAIN_TUNNEL_PORT, -1)) ||
                tunnelPorts.contains(session.getIntProperty(DV_TUNNEL_PORT, -1))) {
                session.close(true);
            }
        }
    }

    @Override
    public void killSessionForDevice(UUID deviceId) {
        if (sshd == null) {
            return;
        }

        for (AbstractSession session : sshd.getActiveSessions()) {
            // Every session of that device is closed, not only the first. Sessions with no device
            // id never match.
            if (deviceId.equals(session.getProperties().get(DEVICE_ID))) {
                logger.info("Forcing termination of connection agent session for device [{}].", deviceId);
                session.close(true);
            }
        }
    }

    @Override
    public Set<UUID> getDevicesWithActiveSessions() {
        // A new, possibly empty set on each call; sessions from keys with no device add nothing.
        Set<UUID> activeDeviceIds = new HashSet<>();
        if (sshd == null) {
            return activeDeviceIds;
        }
        for (AbstractSession session : sshd.getActiveSessions()) {
            Object id = session.getProperties().get(DEVICE_ID);
            if (id != null) {
                activeDeviceIds.add((UUID) id);
            }
        }
        return activeDeviceIds;
    }

    @Override
    public ConnectionAgentPlugins getLatestPluginVersions() {
        // first() gives null until plugins have been fetched at least once.
        return datastore.find(ConnectionAgentPlugins.class).first();
    }

    @Override
    public void fetchPluginsFromSellezaCom() throws IOException {
        // Reads the plugin JSON from the configured URL, merges it into the single stored record
        // (creating it if absent) and saves it. Download or parse errors surface as IOException
        // before anything is saved.
        URL url = new URL(pluginsUrl);
        ConnectionAgentPluginsDto pluginsDto = new ObjectMapper().readValue(url, ConnectionAgentPluginsDto.class);

        ConnectionAgentPlugins plugins = datastore.find(ConnectionAgentPlugins.class).first();
        if (plugins == null) {
            plugins = new ConnectionAgentPlugins();
        }
        plugins.updateFromDto(pluginsDto);

        datastore.save(plugins);
    }

    @Override
    public boolean requestConnectionAgentPluginUpdate(UpdateConnectionAgentRequest dto) {
        // Ids with no stored device are skipped and do not affect the result. The result is true
        // only if every found device uses the agent and got a newly queued task, and it is also
        // true when nothing matches.
        List<Device> devices = datastore.find(Device.class).filter(Filters.in("id", dto.getDeviceIds())).iterator().toList();
        // AtomicBoolean serves as a mutable flag the lambda can change.
        AtomicBoolean allQueued = new AtomicBoolean(true);
        devices.forEach(device -> {
            if (!device.usesConnectionAgent()) {
                allQueued.set(false);
            } else {
                boolean queued = deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateConnectionAgentTask(device.getId()));
                if (queued) {
                    // The in-progress flag is saved only when a new task was queued; a task that
                    // was already queued counts as a failure and leaves the flag as it was.
                    device.setConnectionAgentUpdateInProgress(true);
                    datastore.save(device);
                } else {
                    allQueued.set(false);
                }
            }
        });
        return allQueued.get();
    }

    @Override
    public boolean requestConnectionAgentPluginVersionsCheck(UpdateConnectionAgentRequest dto) {
        // Unlike the update request, every found device gets a check task, agent or not. The
        // result is true if at least one task was newly queued, and false when nothing matches.
        List<Device> devices = datastore.find(Device.class).filter(Filters.in("id", dto.getDeviceIds())).iterator().toList();
        AtomicBoolean anyQueued = new AtomicBoolean(false);
        devices.forEach(device -> {
            boolean queued = deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createCheckConnectionAgentVersionTask(device.getId()));
            if (queued) {
                anyQueued.set(true);
            }
        });
        return anyQueued.get();
    }

    @Override
    protected void run() {
        startSshd();
    }
}
