/*
 * Mutable Lombok bean with getters and setters around a string map, plus two public key-string
 * constants.
 */
package com.selleza.services.dto;

import java.util.Map;

import lombok.Data;

@Data
public class ConnectionAgentPluginsDto {
	public static final String OPNSENSE_KEY = "opnsense";
	public static final String PFSENSE_KEY = "pfsense";

	Map<String, String> dfconag;

}
