/*
 * Declares the SSH operations used against devices: file download and upload, command execution
 * with either captured results or caller-supplied output streams, session cache cleanup and
 * performance checks.
 */
package com.selleza.services;

import com.selleza.services.dto.RichOsVersion;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.PerformanceCheck;
import com.selleza.storage.entities.PerformanceCheckSettings;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface SshService {
    /**
     * Interface constants are implicitly public, static and final, so these values are shared by
     * every implementation and caller.
     */
    String SUDO_PLACEHOLDER = "%SUDO%";
    String SSH_SUPERUSER_NAME = "root";

    List<Optional<byte[]>> downloadFiles(SshConnectionInfo connectionInfo, String... filesPaths);
    Optional<byte[]> downloadFile(SshConnectionInfo connectionInfo, String remoteFilePath);

    void uploadFile(SshConnectionInfo connectionInfo, String remoteFilePath, byte[] data);

    void uploadFile(SshConnectionInfo connectionInfo, String remoteFilePath, byte[] data, String permissions);

    List<String> runCommands(SshConnectionInfo connectionInfo, String... commands);

    /**
     * Overloads returning int write output to the given streams; the five-argument form adds a
     * timeout in seconds.
     */
    int runCommand(SshConnectionInfo connectionInfo, String command, OutputStream out, OutputStream err);
    int runCommand(SshConnectionInfo connectionInfo, String command, OutputStream out, OutputStream err, int timeoutSeconds);
    SshCallResult runCommand(SshConnectionInfo connectionInfo, String command);
    SshCallResult runCommandInNonCachedSession(SshConnectionInfo connectionInfo, String command);

    /**
     * Takes the addresses still in use, as collected by the stale session cleaning service.
     */
    void closeUnusedSessions(Collection<ConnectionAddress> usedConnections);

    PerformanceCheck runPerformanceCheck(SshConnectionInfo connectionInfo, PerformanceCheck.PerformanceCheckBuilder result, PerformanceCheckSettings settings, Device.DeviceOs deviceOs, RichOsVersion approximateOsVersion);

    void stopCachedSessions(ConnectionAddress connectionAddress);
}
