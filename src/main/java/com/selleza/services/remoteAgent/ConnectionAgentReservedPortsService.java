/*
 * Contract for reserving a pair of tunnel ports (main and dv) for an SSH client public key, and
 * for updating, looking up and ending that reservation. It also chooses the next tunnel port to
 * hand out, either from a token's port range or from a stored last-used counter that can be moved.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.TunnelPorts;
import com.selleza.storage.entities.ReservedPorts;
import com.selleza.storage.entities.TokenPortRange;
import com.selleza.storage.entities.User;

import java.security.PublicKey;
import java.util.Optional;

public interface ConnectionAgentReservedPortsService {

    ReservedPorts addPortReservation(TunnelPorts ports, PublicKey clientKey, User createdBy);

    ReservedPorts getReservationForKey(PublicKey clientKey);

    void finishReservation(ReservedPorts reservation);

    Optional<TunnelPorts> tunnelPortsAllowedForPublicKey(PublicKey publicKey);

    ReservedPorts updatePortReservation(TunnelPorts updateFrom, PublicKey clientKey, User currentUser);

    int nextTunnelPort(TokenPortRange givenPortRange);

    int lastTunnelPort();

    void setNextTunnelPort(int nextTunnelPort);

}
