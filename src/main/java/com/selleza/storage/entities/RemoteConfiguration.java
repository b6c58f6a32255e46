/*
 * Holds a public key string and two tunnel port numbers as a final, immutable value embedded in
 * Morphia documents. The constructor passes the key to
 * SshFormatKeyUtils.ensureKeyAlgorithmSupported before setting any field. Equality and hashing
 * cover all three values, while toString shows only the ports.
 */
package com.selleza.storage.entities;

import com.selleza.services.SshFormatKeyUtils;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Name;

import java.beans.ConstructorProperties;

@Embedded(useDiscriminator = false)
public final class RemoteConfiguration {
    @JsonSerialize
    private final String publicKey;
    private final int mainTunnelPort;
    private final int dvTunnelPort;
    @ConstructorProperties({"publicKey","mainTunnelPort","dvTunnelPort"})
    public RemoteConfiguration(@Name(value = "publicKey") String publicKey,
                               @Name(value = "mainTunnelPort") int mainTunnelPort,
                               @Name(value = "dvTunnelPort") int dvTunnelPort) {
        // The check runs before any assignment, so if it throws, no RemoteConfiguration is created
        // at all.
        SshFormatKeyUtils.ensureKeyAlgorithmSupported(publicKey);
        this.publicKey = publicKey;
        this.mainTunnelPort = mainTunnelPort;
        this.dvTunnelPort = dvTunnelPort;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public int getMainTunnelPort() {
        return mainTunnelPort;
    }

    public int getDvTunnelPort() {
        return dvTunnelPort;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RemoteConfiguration)) return false;
        final RemoteConfiguration other = (RemoteConfiguration) o;
        // No canEqual step is needed because the class is final and cannot be subclassed. Equality
        // compares both ports and then the key.
        if (this.getMainTunnelPort() != other.getMainTunnelPort()) return false;
        if (this.getDvTunnelPort() != other.getDvTunnelPort()) return false;
        final Object this$publicKey = this.getPublicKey();
        final Object other$publicKey = other.getPublicKey();
        if (this$publicKey == null ? other$publicKey != null : !this$publicKey.equals(other$publicKey)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getMainTunnelPort();
        result = result * PRIME + this.getDvTunnelPort();
        final Object $publicKey = this.getPublicKey();
        result = result * PRIME + ($publicKey == null ? 43 : $publicKey.hashCode());
        // Example with ports 2222 and 2223 and a null key: 59 + 2222 = 2281, then 2281 * 59 + 2223
        // = 136802, then 136802 * 59 + 43 = 8071361.
        return result;
    }

    // The public key is left out on purpose
    @Override
    public String toString() {
        return "RemoteConfiguration(mainTunnelPort=" + getMainTunnelPort() + ", dvTunnelPort=" + getDvTunnelPort() + ")";
    }
}
