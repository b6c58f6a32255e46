/*
 * Provides the SSH host key pair. It reads the pair from the stored connection agent configuration
 * or, on first use, generates an Ed25519 pair and saves it there as OpenSSH private key text. The
 * public key string is derived from that pair and cached on its own.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.SshFormatKeyUtils;
import com.selleza.storage.entities.ConnectionAgentConfiguration;
import com.selleza.storage.entities.Secret;

import dev.morphia.Datastore;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

import org.apache.sshd.common.config.keys.loader.openssh.OpenSSHKeyPairResourceParser;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.util.security.eddsa.Ed25519PublicKeyDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily loads or creates the server key pair and caches it in memory. Loading is
 * synchronized, so concurrent first calls share a single key.
 */
public class KeyServiceImpl implements KeyService {
    private static final Logger logger = LoggerFactory.getLogger(KeyServiceImpl.class);
    private final Datastore datastore;
    /**
     * Set by getServerKeyPair and returned as-is on later calls.
     */
    private KeyPair keyPair;
    /**
     * OpenSSH-format text of the public key, computed on first request.
     */
    private String publicKey;

    @Inject
    public KeyServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public synchronized KeyPair getServerKeyPair() {
        if (keyPair != null) {
            return keyPair;
        }

        ConnectionAgentConfiguration configuration = getConfiguration();

        // Sever key is pair of host-public and host-private keys.
        // Server identifies itself as possessing key that was used to generate
        // supplied host-public part of the key pair.
        Secret loaded = configuration.getPrivKey();

        try {
            if (loaded == null) {
                // With no stored key, an Ed25519 pair is generated and written in OpenSSH format
                // with an empty comment and no encryption context. It is then saved with the
                // configuration, which also stores that configuration if it was new.
                KeyPairGenerator keyPairGenerator = Ed25519PublicKeyDecoder.INSTANCE.getKeyPairGenerator();
                keyPair = keyPairGenerator.generateKeyPair();

                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair, "", null, bos);
                    configuration.setPrivKey(new Secret(bos.toString()));
                    datastore.save(configuration);
                }
            } else {
                // With a stored key, the OpenSSH text is parsed and the first pair is taken. An
                // empty result makes get(0) throw, and that is rethrown below.
                String keyPairText = loaded.getValue();
                Collection<KeyPair> keyPairs = new OpenSSHKeyPairResourceParser()
                    .loadKeyPairs(null, null, null, keyPairText);
                keyPair = new ArrayList<>(keyPairs).get(0);
            }
        } catch (Exception e) {
            logger.error("Cannot load Connection Agent service server keys.", e);
            throw new RuntimeException(e);
        }

        return keyPair;
    }

    @Override
    public String getServerPublicKeyString() {
        // Derived once from the public half of the host key and then cached.
        if (publicKey == null) {
            publicKey = SshFormatKeyUtils.toOpenSSHFormat(getServerKeyPair().getPublic());
        }

        return publicKey;
    }

    /**
     * Returns the first stored configuration, or a new unsaved one; getServerKeyPair saves it only
     * when it generates a key.
     */
    public ConnectionAgentConfiguration getConfiguration() {
        ConnectionAgentConfiguration configuration = datastore.find(ConnectionAgentConfiguration.class).first();
        if (configuration == null) {
            configuration = new ConnectionAgentConfiguration();
        }
        return configuration;
    }
}
