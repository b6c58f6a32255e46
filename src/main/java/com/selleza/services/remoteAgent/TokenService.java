/*
 * Operations to create, check, look up, list, deactivate and save connection agent tokens, which
 * are identified either by their id or by their stored token text.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.dto.CreateConnectionAgentTokenRequest;
import com.selleza.storage.entities.ConnectionAgentToken;

import java.util.Collection;
import java.util.UUID;

public interface TokenService {
    ConnectionAgentToken createToken(CreateConnectionAgentTokenRequest dto);

    boolean confirmTokenUsable(String connectionAgentToken);

    ConnectionAgentToken getById(UUID tokenId);

    ConnectionAgentToken getByContentIgnoringDeviceGroup(String token);

    Collection<ConnectionAgentToken> getAll();

    void deactivate(UUID tokenId);

    void save(ConnectionAgentToken token);
}
