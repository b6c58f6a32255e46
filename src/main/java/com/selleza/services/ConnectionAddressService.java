package com.selleza.services;

import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.UsedConnectionAddress;

/**
 * Connection address selection for reaching a device over SSH.
 */
public interface ConnectionAddressService {

    SshConnectionInfo getConnectionInfo(Device device);

    /**
     * The flag is passed through to the connection info, where it lets the SSH service connect
     * while the device's anti-lockout is active.
     */
    SshConnectionInfo getConnectionInfo(Device device, boolean ignoreAntilockout);

    /**
     * Each jump method returns the address now in use for the device.
     */
    UsedConnectionAddress jumpToNextAddress(Device device);

    UsedConnectionAddress jumpToFirstAddress(Device device);

    UsedConnectionAddress forceJumpToAddress(Device device, ConnectionAddress address);

}
