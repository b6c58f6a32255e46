/*
 * Immutable search filter listing device ids; DevicesAccessible validates the whole list, and
 * ConstructorProperties maps the single deviceIds property.
 */
package com.selleza.services.dto;

import com.selleza.services.valdation.DevicesAccessible;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.UUID;

import lombok.Value;

@Value
public class ConfigsSearchDto {
	@DevicesAccessible
	List<UUID> deviceIds;
	
	@ConstructorProperties("deviceIds")
	public ConfigsSearchDto(List<UUID> deviceIds) {
		this.deviceIds = deviceIds;
	}
}
