/*
 * Immutable bundle of what an SSH connection needs: an address, an SSH configuration, an optional
 * device id and two flags. Lombok @Value supplies getters, equals, hashCode and toString, and the
 * explicit constructor takes the place of the generated one.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.SshConfig;

import java.util.UUID;

import lombok.NonNull;
import lombok.Value;

/**
 * Parameters needed to perform SSH connection
 */
@Value
public class SshConnectionInfo {

    public SshConnectionInfo(@NonNull ConnectionAddress connectionAddress,
                             @NonNull SshConfig sshConfig,
                             UUID deviceId,
                             boolean ignoreAntilockout,
                             boolean usingConAg) {
        this.connectionAddress = connectionAddress;
        this.sshConfig = sshConfig;
        this.deviceId = deviceId;
        this.ignoreAntilockout = ignoreAntilockout;
        this.usingConAg = usingConAg;
    }

    @NonNull
    private final ConnectionAddress connectionAddress;

    @NonNull
    private final SshConfig sshConfig;

    private final UUID deviceId;

    private final boolean ignoreAntilockout;

    private final boolean usingConAg;
}
