/*
 * Contract for the SSH server that connection agents use. It covers the server's state and public
 * key, killing sessions by device or by tunnel port, and checking and updating agent plugin
 * versions. The static helper finds the device registered for a given client key.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.SshFormatKeyUtils;
import com.selleza.services.dto.UpdateConnectionAgentRequest;
import com.selleza.storage.entities.ConnectionAgentPlugins;
import com.selleza.storage.entities.Device;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Set;
import java.util.UUID;

public interface ConnectionAgentService {
    /**
     * Looks up the device whose remoteConfig.publicKey equals the key in OpenSSH format, and
     * returns null when no device matches. The reservations service uses it to refuse keys already
     * bound to a device.
     */
    static Device getDeviceByKey(PublicKey key, Datastore datastore) {
        return datastore.find(Device.class).filter(Filters.eq("remoteConfig.publicKey", SshFormatKeyUtils.toOpenSSHFormat(key))).first();
    }

    boolean isStarted();

    String getServerPublicKeyString();

    int getServerPort();

    void killSessionForDevice(UUID deviceID);

    Set<UUID> getDevicesWithActiveSessions();

    void killSessionsWithTunnelPorts(Set<Integer> usedPorts);

    ConnectionAgentPlugins getLatestPluginVersions();

    boolean requestConnectionAgentPluginUpdate(UpdateConnectionAgentRequest updateRequest);

    boolean requestConnectionAgentPluginVersionsCheck(UpdateConnectionAgentRequest updateRequest);

    void fetchPluginsFromSellezaCom() throws IOException;
}
