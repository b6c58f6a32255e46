/*
 * Declares what a device proxy needs: per-device UI settings and global proxy settings, resolving
 * a JWT to an authorized user, and reading, saving or deleting a user's login credentials for a
 * device. It also covers device access checks and tuning values for connection pooling, timeouts,
 * concurrency permits and HTTPS hosting. A last operation may end a device session after an
 * IOException.
 */
package com.selleza.services;

import com.selleza.services.dto.DeviceProxyUiSettings;
import com.selleza.services.dto.ProxyCredentialsDto;
import com.selleza.storage.entities.ProxyCredentials;
import com.selleza.storage.entities.ProxySettings;
import com.selleza.storage.entities.User;

import java.io.IOException;
import java.util.UUID;

public interface ProxyService {
    DeviceProxyUiSettings getDeviceProxySettings(UUID deviceId);
    ProxySettings getProxySettings();
    User getUserIfAuthorizedToUseProxy(String jwt);
    ProxyCredentials getLoginCredentials(UUID deviceId, User user);
    ProxyCredentials saveLoginCredentials(UUID deviceId, User user, ProxyCredentialsDto proxyCredentials);
    void deleteLoginCredentials(UUID deviceId, User user);
    boolean hostedViaHttps();
    int getMaxOutgoingConnections();
    int getConnectTimeoutMilliseconds();
    int getSocketTimeoutMilliseconds();
    int getConnectionRequestTimeoutMilliseconds();
    int getMaxConcurrentRequestsPerDevice();
    int getMaxConcurrentRequestsTotal();
    int getPermitWaitTimeoutMilliseconds();
    boolean currentUserCanAccessDevice(User user, UUID deviceId);
    void terminateConAgSessionIfNeeded(UUID deviceId, IOException e);
}
