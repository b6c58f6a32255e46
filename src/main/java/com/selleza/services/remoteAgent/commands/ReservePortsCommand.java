/*
 * Handles an SSH command that reserves a pair of tunnel ports for the client's public key.
 * reservePorts reads a JSON request from the input stream and authenticates with either a token or
 * a username and password. It then validates the request, checks the ports against any token range
 * and refuses keys already bound to a device. Finally it creates or replaces the key's
 * reservation, may record the highest port in the shared configuration, and writes the reservation
 * back as JSON.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.di.Assisted;
import com.selleza.exceptions.CannotPerformException;
import com.selleza.services.TunnelPorts;
import com.selleza.services.UserService;
import com.selleza.services.ValidationService;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsService;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.services.remoteAgent.TokenService;
import com.selleza.services.remoteAgent.requests.ReservePortsRequest;
import com.selleza.storage.entities.ConnectionAgentConfiguration;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.ReservedPorts;
import com.selleza.storage.entities.TokenPortRange;
import com.selleza.storage.entities.User;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import dev.morphia.Datastore;
import dev.morphia.UpdateOptions;
import dev.morphia.query.updates.UpdateOperators;

import java.security.PublicKey;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReservePortsCommand extends AbstractCommandSupport implements CommandClosingSession, CommandReadingRequest, CommandWritingResponse {

    private static final Logger logger = LoggerFactory.getLogger(ReservePortsCommand.class);

    /**
     * Public key that both the device lookup and the reservation are keyed on.
     */
    private final PublicKey key;
    private final UserService userService;
    private final ObjectMapper objectMapper;
    private final ConnectionAgentReservedPortsService portReservingService;
    private final TokenService tokenService;
    private final Datastore datastore;
    private final ValidationService validationService;

    @Inject
    public ReservePortsCommand(@Assisted String command, @Nullable @Assisted CloseableExecutorService executorService,
                               @Assisted ObjectMapper objectMapper, @Assisted PublicKey key,
                               UserService userService, ConnectionAgentReservedPortsService portReservingService,
                               TokenService tokenService, Datastore datastore, ValidationService validationService) {
        super(command, executorService);

        this.key = key;
        this.userService = userService;
        this.objectMapper = objectMapper;
        this.portReservingService = portReservingService;
        this.tokenService = tokenService;
        this.datastore = datastore;
        this.validationService = validationService;
    }

    @Override
    public void run() {
        // Execution goes through the shared CommandCommons handler with the error stream and this
        // command, so a CannotPerformException thrown in reservePorts is handled there rather than
        // here.
        CommandCommons.handleExceptions(getErrorStream(), objectMapper, this, logger);
    }

    @Override
    public RunnableWithExceptions commandAction() {
        return this::reservePorts;
    }

    /**
     * Each failure is signalled by throwing CannotPerformException, so nothing is reserved or
     * written once a check fails.
     */
    public void reservePorts() {
        ReservePortsRequest request = readRequestFromInputStream(ReservePortsRequest.class, getInputStream(), objectMapper);

        ConnectionAgentToken token = null;
        User currentUser;
        // A non-blank token takes precedence; the username and password are only checked when no
        // token is given.
        if (request.tokenDefined()) {
            token = tokenService.getByContentIgnoringDeviceGroup(request.getToken());
            if (! token.canBeUsed()) {
                throw new CannotPerformException("Token incorrect or outdated.");
            }

            // The reservation is attributed to the user who created the token, not to a login in
            // the request.
            currentUser = token.getCreatedBy();
        } else if (! CommandCommons.usernameAndPasswordCorrect(request, userService)) { // if token not defined -> check login && password
            throw new CannotPerformException("Username or password not correct.");
        } else {
            currentUser = userService.getByLogin(request.getUsername());
        }

        // Validation runs only after authentication, so bad credentials are reported before field
        // errors.
        validationService.validate(request);
        // On the credentials path token is null, and the range check then passes unconditionally.
        checkPortsInTokenRange(request, token);


        // A key already registered to a device may not reserve ports.
        Device deviceByKey = ConnectionAgentService.getDeviceByKey(key, datastore);
        if (deviceByKey != null) {
            throw new CannotPerformException("Device with this key already registered.");
        }

        ReservedPorts reservedPorts = portReservingService.getReservationForKey(key);

        // Each key holds one reservation: an existing one is replaced with the new ports,
        // otherwise a new one is added.
        if (reservedPorts != null) {
            reservedPorts = portReservingService.updatePortReservation(new TunnelPorts(request.getMainTunnelPort(), request.getDvTunnelPort()), key, currentUser);
        } else {
            reservedPorts = portReservingService.addPortReservation(new TunnelPorts(request.getMainTunnelPort(), request.getDvTunnelPort()), key, currentUser);
        }

        // Reservations constrained by a token port range do not advance the stored last tunnel
        // port.
        if (token == null || !token.hasPortRangeSpecified()) {
            updateLastReservedPort(reservedPorts);
        }

        ImmutableMap<String, ?> response = ImmutableMap.of(
                "validUntil", reservedPorts.getValidUntil(),
                "mainTunnelPort", reservedPorts.getMainTunnelPort(),
                "dvTunnelPort", reservedPorts.getDvTunnelPort()
        );

        writeResponseToStream(response, getOutputStream(), objectMapper);
    }

    /**
     * The token is passed as a TokenPortRange. Both bounds are inclusive and both ports must fit:
     * with a range of 20000 to 20010, ports 20005 and 20010 pass, but 20005 and 20011 throw.
     */
    private void checkPortsInTokenRange(ReservePortsRequest request, TokenPortRange portRange) {
        if (portRange != null && portRange.hasPortRangeSpecified() && (request.getMainTunnelPort() < portRange.getMinTunnelPort()
                || request.getMainTunnelPort() > portRange.getMaxTunnelPort()
                || request.getDvTunnelPort() < portRange.getMinTunnelPort()
                || request.getDvTunnelPort() > portRange.getMaxTunnelPort())) {
            throw new CannotPerformException("Requested ports do not match the token.");
        }
    }

    private void updateLastReservedPort(ReservedPorts reservedPorts) {
        // Stores the larger of the two ports; for example, main 20005 and dv 20006 set
        // lastTunnelPort to 20006. The query has no filter.
        int maxPort = Math.max(reservedPorts.getMainTunnelPort(), reservedPorts.getDvTunnelPort());
        datastore.find(ConnectionAgentConfiguration.class).update(new UpdateOptions(), UpdateOperators.set("lastTunnelPort", maxPort));
    }
}
