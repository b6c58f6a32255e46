/*
 * Stores one record of connection agent plugin strings for opnsense and pfsense, and records when
 * they were last refreshed from a DTO.
 */
package com.selleza.storage.entities;

import com.selleza.services.dto.ConnectionAgentPluginsDto;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity(value = ConnectionAgentPlugins.COLLECTION_NAME, useDiscriminator = false)
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class ConnectionAgentPlugins {
	public static final String COLLECTION_NAME = "connection_agent_plugins";

	@Id
	UUID id = UUID.randomUUID();
	Instant updatedAt;
	
	String opnsense;
	String pfsense;

	public void updateFromDto(final ConnectionAgentPluginsDto dto) {
		// Both values are read from the DTO's dfconag map and cast, so a value that is not a
		// String throws ClassCastException.
		opnsense = (String) dto.getDfconag().get("opnsense");
		pfsense = (String) dto.getDfconag().get("pfsense");
		updatedAt = Instant.now();
	}
}
