/*
 * Declares the operations that reach out to a managed device, covering config download, upload and
 * restore, SSH checks, OS updates and reboots with their follow-up status checks, RRD data, live
 * status, service actions, the connection agent, rules and CARP. Methods take either a device id
 * or a Device entity, and some take the task entity (ConfigRestore, DeviceUpdate, DeviceReboot)
 * that describes the job.
 */
package com.selleza.services;

import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.services.dto.VirtualIp;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.DeviceUpdate;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface DeviceContactService {

    /**
     * The Optional lets callers tell when no config came back from the check.
     */
    Optional<Config> updateConfigIfNeeded(UUID deviceId);

    void restoreConfigOnDevice(ConfigRestore configRestore);

    String downloadConfigContent(Device device);
    /**
     * Takes the config and the target device separately, so a config can be written to a device
     * other than the one it came from.
     */
    void uploadConfigContent(Config config, Device device);

    void checkSshConnectivity(Device device);

    void checkVersionAndUpdates(UUID deviceId);

    void updateVersionAndUpdatesIfNeeded(Device device, VersionAndUpdatesCheckResult result, boolean metaDataUpdateNeeded);

    void updateOs(DeviceUpdate update);

    void checkStatusAfterUpdate(DeviceUpdate update);

    boolean updateRrd(UUID deviceId);

    void fetchCurrentStatus(UUID deviceId);

    SshCallResult performServiceAction(Device device, ServiceControlRequest request);

    void stopSshConnections(Device device);

    void tellConnectionAgentToDisconnect(Device device);

    void updateConnectionAgent(UUID deviceId);

    void checkConnectionAgentVersion(UUID deviceId);

    void rebootDevice(DeviceReboot entity);

    /**
     * Takes the same DeviceReboot entity type as rebootDevice, so a reboot and its status check
     * can share one record.
     */
    void checkStatusAfterReboot(DeviceReboot entity);

    void fetchRules(UUID deviceId);

    String getRuleStatesJson(UUID deviceId);

    String getCarpStatus(UUID deviceId, Collection<VirtualIp> virtualIps);

    boolean runCarpSync(UUID deviceId);

    String getCarpBackupServices(UUID deviceId);

    String getDeviceModel(Device device);

    void removeTemporaryFiles(Device device, List<String> fileNames);

    String getMd5OfRemoteFile(Device device, String filePath);
}
