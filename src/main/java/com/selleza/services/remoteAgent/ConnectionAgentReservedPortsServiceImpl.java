/*
 * Stores reservations of main and dv tunnel port pairs for SSH client keys in the Morphia
 * datastore, and chooses the next tunnel port to hand out. A port counts as taken when a device's
 * remoteConfig uses it, when an unexpired reservation holds it, or when binding a local server
 * socket to it fails. Adding a reservation, updating one and setting the next port all run their
 * checks and writes while holding this instance's lock, so two callers on this singleton cannot
 * both pass the checks for the same port. Next-port selection either scans a token's range for the
 * lowest free port or counts up from a stored last port.
 */
package com.selleza.services.remoteAgent;

import com.selleza.exceptions.CannotPerformException;
import com.selleza.exceptions.CannotReserveAgentPorts;
import com.selleza.exceptions.CannotUpdateException;
import com.selleza.services.SshFormatKeyUtils;
import com.selleza.services.TunnelPorts;
import com.selleza.storage.entities.ConnectionAgentConfiguration;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.ReservedPorts;
import com.selleza.storage.entities.TokenPortRange;
import com.selleza.storage.entities.User;
import com.google.common.collect.Streams;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.UpdateOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.MorphiaCursor;
import dev.morphia.query.Query;

import java.net.ServerSocket;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Optional;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.stream.IntStream;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.validation.ConstraintViolationException;

import static dev.morphia.query.filters.Filters.eq;
import static dev.morphia.query.filters.Filters.gte;
import static dev.morphia.query.filters.Filters.lt;
import static dev.morphia.query.filters.Filters.lte;
import static dev.morphia.query.filters.Filters.or;
import static dev.morphia.query.updates.UpdateOperators.set;

@Singleton
public class ConnectionAgentReservedPortsServiceImpl implements ConnectionAgentReservedPortsService {
    private final Datastore datastore;

    @Inject
    public ConnectionAgentReservedPortsServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    /**
     * Gathers every failing reason before throwing, so a caller sees a key conflict and both port
     * conflicts together in one CannotReserveAgentPorts.
     */
    @Override
    public ReservedPorts addPortReservation(TunnelPorts ports, PublicKey clientKey, User createdBy)
            throws ConstraintViolationException {
        Instant now = Instant.now();
        // The same instant is used for the key query and both port checks, so all of them judge
        // validity at one moment.
        Query<ReservedPorts> keyReservedQuery = createQueryForValidReservation(now, SshFormatKeyUtils.toOpenSSHFormat(clientKey));
        ReservedPorts reservedPorts;
        Set<CannotReserveAgentPorts.Reason> errors = new HashSet<>();

        synchronized (this) {
            // The key is refused if a device is already registered with it, or if it still holds
            // an unexpired reservation.
            if (null != ConnectionAgentService.getDeviceByKey(clientKey, datastore) || (keyReservedQuery.count() > 0)) {
                errors.add(CannotReserveAgentPorts.Reason.PUBLIC_KEY_ALREADY_USED);
            }
            if (portAlreadyUsed(ports.getMain(), now)) {
                errors.add(CannotReserveAgentPorts.Reason.MAIN_TUNNEL_PORT_ALREADY_USED);
            }
            if (portAlreadyUsed(ports.getDv(), now)) {
                errors.add(CannotReserveAgentPorts.Reason.DV_TUNNEL_PORT_ALREADY_USED);
            }
            if (!errors.isEmpty()) {
                throw new CannotReserveAgentPorts(errors);
            }
            try {
                // Expired reservations for this key are removed before the new one is saved, so
                // the key is left with only the new record.
                removeOutdatedReservations(clientKey);
                reservedPorts = new ReservedPorts(createdBy, clientKey, ports.getMain(), ports.getDv());
                datastore.save(reservedPorts);
            } catch (ConstraintViolationException exception) {
                throw new CannotReserveAgentPorts(CannotReserveAgentPorts.Reason.PUBLIC_KEY_ALREADY_USED);
            }
        }

        return reservedPorts;
    }

    public void removeOutdatedReservations(PublicKey clientKey) {
        datastore.find(ReservedPorts.class)
                .filter(eq("publicKey", SshFormatKeyUtils.toOpenSSHFormat(clientKey)), lt("validUntil", Instant.now()))
                .delete(new DeleteOptions().multi(true));
    }

    @Override
    public ReservedPorts updatePortReservation(TunnelPorts updateFrom, PublicKey clientKey, User currentUser) {
        // Only unexpired reservations are found, so an expired one is reported as missing.
        ReservedPorts current = getReservationForKey(clientKey);
        if (current == null) {
            throw new CannotReserveAgentPorts(CannotReserveAgentPorts.Reason.RESERVATION_MISSING);
        }
        // The ownership checks run before the lock is taken; only the port checks and the write
        // happen under it.
        if (!current.getCreatedBy().equals(currentUser)) {
            throw new CannotReserveAgentPorts(CannotReserveAgentPorts.Reason.RESERVED_BY_ANOTHER_USER);
        }
        Set<CannotReserveAgentPorts.Reason> errors = new HashSet<>();
        synchronized (this) {
            // Ports the reservation already holds are skipped inside the check, so keeping them or
            // swapping main and dv does not count as a conflict.
            checkUpdatedPortCandidateAllowed(current, errors, updateFrom.getMain(), CannotReserveAgentPorts.Reason.MAIN_TUNNEL_PORT_ALREADY_USED);
            checkUpdatedPortCandidateAllowed(current, errors, updateFrom.getDv(), CannotReserveAgentPorts.Reason.DV_TUNNEL_PORT_ALREADY_USED);
            if (!errors.isEmpty()) {
                throw new CannotReserveAgentPorts(errors);
            }

            current.setMainTunnelPort(updateFrom.getMain());
            current.setDvTunnelPort(updateFrom.getDv());
            // Each successful update extends validity to one hour from now.
            current.setValidUntil(Instant.now().plus(Duration.ofHours(1)));

            datastore.save(current);
        }
        return current;
    }

    @Override
    public int nextTunnelPort(TokenPortRange portRange) {
        // Without a usable range, the result is the stored last port plus one; that value is not
        // checked for use here.
        if (portRange == null || !portRange.hasPortRangeSpecified()) {
            return lastTunnelPort() + 1;
        }
        return findFirstFreePortInGivenRange(portRange);
    }

    /**
     * Returns the lowest port in [min, max] that no unexpired reservation and no device uses, and
     * throws CannotPerformException when every port in the range is taken.
     */
    private int findFirstFreePortInGivenRange(TokenPortRange portRange) {
        int minPort = portRange.getMinTunnelPort();
        int maxPort = portRange.getMaxTunnelPort();

        // The or-filters are a coarse pre-selection that can also match records whose ports lie
        // outside the range; the exact range filter is applied to the merged stream below.
        MorphiaCursor<ReservedPorts> portsCursor = datastore.find(ReservedPorts.class)
                .filter(or(
                        gte("mainTunnelPort", minPort),
                        gte("dvTunnelPort", minPort)),
                        or(
                                lte("mainTunnelPort", maxPort),
                                lte("dvTunnelPort", maxPort)),
                        gte("validUntil", Instant.now()))
                .iterator(new FindOptions()
                        .projection().include("mainTunnelPort", "dvTunnelPort"));
        IntStream portsStream = Streams.stream(portsCursor)
                .flatMapToInt(rp -> IntStream.of(rp.getMainTunnelPort(), rp.getDvTunnelPort()));

        // Device ports have no expiry, so every matching device counts; only remoteConfig is
        // fetched.
        MorphiaCursor<Device> devicesCursor = datastore.find(Device.class)
                .filter(or(
                        gte("remoteConfig.mainTunnelPort", minPort),
                        gte("remoteConfig.dvTunnelPort", minPort)),
                        or(
                                lte("remoteConfig.mainTunnelPort", maxPort),
                                lte("remoteConfig.dvTunnelPort", maxPort))).iterator(new FindOptions().projection().include("remoteConfig"));
        IntStream devicesStream = Streams.stream(devicesCursor)
                                         .flatMapToInt(d -> IntStream.of(d.getRemoteConfig().getMainTunnelPort(),
                                                                         d.getRemoteConfig().getDvTunnelPort()));

        // Example for range 5000–5010 with used ports 5003, 5000 and 5001: filtering and sorting
        // give 5000, 5001, 5003.
        PrimitiveIterator.OfInt iter = IntStream.concat(portsStream, devicesStream)
                .filter(p -> p>=minPort && p<=maxPort)
                .sorted()
                .iterator();

        if (!iter.hasNext())
            return minPort;
        // Walks the sorted ports against a candidate: an equal port moves the candidate up by one,
        // a larger port means a gap. For 5000, 5001, 5003 the candidate goes 5000, 5001, 5002,
        // then 5003 > 5002 returns 5002. Duplicates such as a second 5000 are below the candidate
        // and are passed over.
        int toCheck = minPort;
        while (iter.hasNext()) {
            Integer current = iter.next();
            if (current > toCheck) {
                return toCheck;
            }
            else if (current == toCheck) {
                toCheck++;
            }
        }
        // Reached when the used ports run contiguously from min. With range 5000–5001 and both
        // ports used, the candidate ends at 5002, past max, and the method throws.
        if (toCheck<=maxPort)
            return toCheck;
        else
            throw new CannotPerformException("Port range exhausted.");
    }

    @Override
    public int lastTunnelPort() {
        // Reads the counter from the first ConnectionAgentConfiguration document.
        return datastore.find(ConnectionAgentConfiguration.class).first().getLastTunnelPort();
    }

    @Override
    synchronized public void setNextTunnelPort(int nextTunnelPort) {
        if (portAlreadyUsed(nextTunnelPort, Instant.now()))
            throw new CannotUpdateException("Selected port already used, reserved, or occupied by another process");
        // Stores one less than the requested port, because nextTunnelPort returns the stored value
        // plus one; setting 6000 stores 5999, so the next call yields 6000.
        datastore.find(ConnectionAgentConfiguration.class).update(new UpdateOptions(), set("lastTunnelPort", nextTunnelPort - 1));
    }

    private void checkUpdatedPortCandidateAllowed(ReservedPorts current, Set<CannotReserveAgentPorts.Reason> errors, int portToCheck, CannotReserveAgentPorts.Reason reason) {
        if (portToCheck != current.getMainTunnelPort() && portToCheck != current.getDvTunnelPort()) {
            // As in the add path, valid reservations by other keys are checked here.
            if (portAlreadyUsed(portToCheck, Instant.now())) {
                errors.add(reason);
            }
        }
    }

    /**
     * A reservation is valid while validUntil is at or after the given instant, so one expiring
     * exactly now still counts.
     */
    public Query<ReservedPorts> createQueryForValidReservation(Instant now, String openSshKey) {
        return datastore.find(ReservedPorts.class).filter(eq("publicKey", openSshKey), gte("validUntil", now));
    }

    @Override
    public ReservedPorts getReservationForKey(PublicKey clientKey) {
        return createQueryForValidReservation(Instant.now(), SshFormatKeyUtils.toOpenSSHFormat(clientKey)).first();
    }

    @Override
    public void finishReservation(ReservedPorts reservation) {
        datastore.delete(reservation);
    }


    /**
     * validAt is the instant reservations must still be valid at.
     */
    private boolean portAlreadyUsed(int tunnelPort, Instant validAt) {
        // Short-circuits in this order, so the host bind test runs only when neither datastore
        // query finds the port.
        return portAlreadyConnected(tunnelPort)
               || portAlreadyReserved(tunnelPort, validAt)
               || checkPortUsedInHost(tunnelPort);
    }

    /**
     * Binds a server socket to the port and closes it at once. Any exception, whether the port is
     * in use, not permitted or out of range, is taken to mean the port is used.
     */
    private boolean checkPortUsedInHost(int tunnelPort) {
        try {
            ServerSocket ss = new ServerSocket(tunnelPort);
            //success indicates port is free
            ss.close();
            return false;
        } catch (Exception ignored) {
            //expected
        }

        return true; //binding failed, port treated as used
    }

    /**
     * Any device whose main or dv tunnel port equals the port counts, whatever its state.
     */
    private boolean portAlreadyConnected(int tunnelPort) {
        return datastore.find(Device.class).filter(
                or(eq("remoteConfig.mainTunnelPort", tunnelPort),
                   eq("remoteConfig.dvTunnelPort", tunnelPort)
                )).count() > 0;
    }

    /**
     * Matches the port in either slot of any reservation still valid at validAt, whichever key
     * holds it.
     */
    private boolean portAlreadyReserved(int tunnelPort, Instant validAt) {
        return datastore.find(ReservedPorts.class).filter(or(
                eq("mainTunnelPort", tunnelPort),
                eq("dvTunnelPort", tunnelPort)),
                gte("validUntil", validAt)
        ).count() > 0;
    }

    @Override
    public Optional<TunnelPorts> tunnelPortsAllowedForPublicKey(PublicKey publicKey) {
        // Empty when the key has no unexpired reservation; otherwise the reserved pair in main, dv
        // order.
        ReservedPorts reserved = createQueryForValidReservation(Instant.now(), SshFormatKeyUtils.toOpenSSHFormat(publicKey)).first();
        if (reserved != null) {
            return Optional.of(new TunnelPorts(reserved.getMainTunnelPort(), reserved.getDvTunnelPort()));
        }
        return Optional.empty();
    }
}
