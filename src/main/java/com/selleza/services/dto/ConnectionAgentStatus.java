/*
 * Immutable snapshot of connection agent state: whether it started, its port and public key, the
 * active device ids and the last used port.
 */
package com.selleza.services.dto;

import java.beans.ConstructorProperties;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ConnectionAgentStatus {
	boolean started;
	int port;
	String publicKey;
	Set<UUID> activeDevices;
	int lastUsedPort;

	/**
	 * The constructor is package-private, so outside code builds instances through the generated
	 * builder, which calls it.
	 */
	@ConstructorProperties({"started", "port", "publicKey", "activeDevices", "lastUsedPort"})
	ConnectionAgentStatus(boolean started, int port, String publicKey, Set<UUID> activeDevices, int lastUsedPort) {
		this.started = started;
		this.port = port;
		this.publicKey = publicKey;
		this.activeDevices = activeDevices;
		this.lastUsedPort = lastUsedPort;
	}
}
