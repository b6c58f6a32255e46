/*
 * Supplies the SSH server's host key pair and its public key as text.
 */
package com.selleza.services.remoteAgent;

import java.security.KeyPair;

public interface KeyService {
    KeyPair getServerKeyPair();

    String getServerPublicKeyString();
}
