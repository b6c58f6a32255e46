/*
 * Immutable request that sets the connection agent's next tunnel port.
 */
package com.selleza.services.dto;

import java.beans.ConstructorProperties;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.Value;

@Value
public class ConnectionAgentConfigurationUpdateRequest {
	
	/**
	 * The range 1025 to 65535 keeps out ports 0 to 1024 and stays within the 16-bit port maximum.
	 */
	@Min(1025)
	@Max(65535)
	int nextTunnelPort;
	

	@ConstructorProperties("nextTunnelPort")
	public ConnectionAgentConfigurationUpdateRequest(int nextTunnelPort) {
		this.nextTunnelPort = nextTunnelPort;
	}
}
