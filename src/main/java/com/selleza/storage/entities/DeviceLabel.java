/*
 * Read-only view of the fields that identify a device: its id, how to reach it, its hostname and
 * its operating system.
 */
package com.selleza.storage.entities;

import java.util.UUID;

public interface DeviceLabel {
	public UUID getId();
	public String getFqdn();
	public ConnectionAddress getConnectionAddress();
	public String getHostname();
	public Device.DeviceOs getOs();
	public String getOsVersion();
}
