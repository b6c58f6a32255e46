/*
 * Tells an agent what it may add. It authenticates the request by connection-agent token or by
 * username and password, collects the device groups the agent may register into, asks the port
 * reservation service for the next tunnel port, and writes both as JSON. A token limits the choice
 * to its own device group and supplies the port range. Credentials give all of the user's groups
 * and no range. The static token-access check is shared with AddMeCommand, which repeats these
 * token checks before creating a device.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.di.Assisted;
import com.selleza.exceptions.CannotPerformException;
import com.selleza.services.DeviceGroupService;
import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsService;
import com.selleza.services.remoteAgent.TokenService;
import com.selleza.services.remoteAgent.requests.UsernameAndPasswordOrToken;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.TokenPortRange;
import com.selleza.storage.entities.User;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAddOptionsCommand
    extends AbstractCommandSupport
    implements CommandClosingSession, CommandReadingRequest, CommandWritingResponse 
{
    private static final Logger logger = LoggerFactory.getLogger( GetAddOptionsCommand.class );
    private final UserService userService;
    private final DeviceGroupService deviceGroupService;
    private final TokenService tokenService;
    private final ConnectionAgentReservedPortsService reservedPortsService;
    private final ObjectMapper objectMapper;
    
    @Inject
    public GetAddOptionsCommand( @Assisted String command,
                                 @Nullable @Assisted CloseableExecutorService executorService,
                                 @Assisted ObjectMapper objectMapper,
                                 UserService userService,
                                 DeviceGroupService deviceGroupService,
                                 TokenService tokenService,
                                 ConnectionAgentReservedPortsService reservedPortsService )
    {
        super( command, executorService );
        this.userService = userService;
        this.deviceGroupService = deviceGroupService;
        this.objectMapper = objectMapper;
        this.tokenService = tokenService;
        this.reservedPortsService = reservedPortsService;
    }

    @Override
    public void run()
    {
        CommandCommons.handleExceptions( getErrorStream(), objectMapper, this, logger );
    }

    @Override
    public RunnableWithExceptions commandAction()
    {
        return this::getOptions;
    }

    public void getOptions() {
        // A defined token takes precedence; the username and password are then not checked.
        final UsernameAndPasswordOrToken request = readRequestFromInputStream( UsernameAndPasswordOrToken.class, getInputStream(), objectMapper );
        ConnectionAgentToken token = null;
        List<DeviceGroup> availableDeviceGroups;
        if ( request.tokenDefined() ) {
            token = tokenService.getByContentIgnoringDeviceGroup( request.getToken() );
            // Rejection order: first an unusable token, then a creator who has lost access to the
            // token's group.
            if ( !token.canBeUsed() ) {
                throw new CannotPerformException( "Token incorrect or outdated." );
            }
            if ( tokenIssuedForDeviceGroupTheUserNoLongerHasAccessTo( token ) ) {
                throw new CannotPerformException( "Token no longer valid for issuing user." );
            }
            // A token grants exactly its own group, whatever other groups the issuing user can
            // reach.
            availableDeviceGroups = Collections.singletonList( token.getDeviceGroup() );
        } else {
            if ( CommandCommons.usernameAndPasswordCorrect( request, userService ) ) {
                User currentUser = userService.getByLogin( request.getUsername() );
                // The groups belong to the user named in the request and are looked up only after
                // the credential check passes.
                availableDeviceGroups = deviceGroupService.getAllForUser( currentUser );
            } else {
                throw new CannotPerformException( "Username or password not correct." );
            }
        }
        // token is null on the credential path, so the reservation service receives no range
        // there. On the token path the token itself serves as the TokenPortRange.
        int nextTunnelPort = getNextTunnelPort( token );
        ImmutableMap<String, Object> response = ImmutableMap.<String, Object>builder()
                .put( "nextTunnelPort", nextTunnelPort )
                .put( "availableDeviceGroups", availableDeviceGroups )
                .build();
        // There is no onExit or session close here. handleExceptions reports exit code 0 and
        // leaves the session open.
        writeResponseToStream( response, getOutputStream(), objectMapper );
    }
    
    /**
     * True when the token's creator can no longer access the token's device group. Access is
     * checked at the time of use, so losing access later invalidates tokens that user issued
     * earlier.
     */
    static boolean tokenIssuedForDeviceGroupTheUserNoLongerHasAccessTo( ConnectionAgentToken token ) {
        return !DeviceGroupServiceImpl.canUserAccessAllSpecifiedDeviceGroups( token.getCreatedBy(),
                Collections.singletonList( token.getDeviceGroup().getId() ) );
    }
    
    /**
     * On the credential path the range passed through is null.
     */
    private int getNextTunnelPort( TokenPortRange portRange ) {
        return reservedPortsService.nextTunnelPort( portRange );
    }
}
