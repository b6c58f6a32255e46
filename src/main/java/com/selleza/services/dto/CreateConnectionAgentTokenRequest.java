/*
 * Immutable request to create a connection agent token from a server address, usage limit, expiry,
 * device group, label and tunnel port range. Field constraints bound each value, PortRangeCorrect
 * applies to the class as a whole, and the constructor fills defaults before assigning.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DeviceGroupAccessible;
import com.selleza.services.valdation.PortRangeCorrect;
import com.selleza.storage.entities.ConnectionAddress;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.Future;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Value;

import org.hibernate.validator.constraints.Length;

@Value
@Valid
@PortRangeCorrect
public class CreateConnectionAgentTokenRequest {
	@Valid
	ConnectionAddress serverAddress;
	@Min(1)
	@Max(1000)
	Integer allowedUsages;

	/**
	 * Future is checked at validation time, after the constructor default, so an explicit past
	 * instant fails while a null one never does.
	 */
	@Future
	Instant validUntil;

	@DeviceGroupAccessible
	UUID deviceGroupId;

	@Length(max = 100)
	String label;
	
	/**
	 * Each port bound must lie in 1025 to 65535 on its own, and null passes because Min and Max
	 * ignore null.
	 */
	@Min(1025)
	@Max(65535)
	Integer minTunnelPort;
	
	@Min(1025)
	@Max(65535)
	Integer maxTunnelPort;
	
	/**
	 * Because nulls are replaced below, the stored allowedUsages and validUntil are never null,
	 * whatever the caller passed.
	 */
	@ConstructorProperties({"address", "allowedUsages", "validUntil", "deviceGroupId", "label", "minTunnelPort", "maxTunnelPort"})
	public CreateConnectionAgentTokenRequest(@Valid ConnectionAddress serverAddress, @NotNull @Min(1) @Max(1000) Integer allowedUsages, @Future Instant validUntil, @DeviceGroupAccessible UUID deviceGroupId, @Length(max = 100) String label, @Min(1025) @Max(65535) Integer minTunnelPort, @Min(1025) @Max(65535) Integer maxTunnelPort) {
		// Defaults: valid for one hour, single use
		if(validUntil == null) {
			// For example, a request built at 12:00:00 without an expiry gets 13:00:00, which
			// satisfies Future when validated soon after.
			validUntil = Instant.now().plusSeconds(3600);
		}
		
		if(allowedUsages == null) {
			// A single usage sits inside the Min 1 to Max 1000 bound.
			allowedUsages = 1;
		}
		
		this.serverAddress = serverAddress;
		this.allowedUsages = allowedUsages;
		this.validUntil = validUntil;
		this.deviceGroupId = deviceGroupId;
		this.label = label;
		this.minTunnelPort = minTunnelPort;
		this.maxTunnelPort = maxTunnelPort;
	}
}
