package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * The single document of the connection agent SSH server: its host key and the last tunnel port
 * handed out.
 */
@Entity(value = ConnectionAgentConfiguration.COLLECTION_NAME, useDiscriminator = false)
@Getter
public class ConnectionAgentConfiguration {
    public static final String COLLECTION_NAME = "connection_agent_configuration";

    @Id
    UUID id = UUID.randomUUID();

    // Private host key in OpenSSH format.
    @Setter
    Secret privKey;

    int lastTunnelPort;
}
