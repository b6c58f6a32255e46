/*
 * Registers the calling device through an SSH command. It reads a JSON add request and
 * authenticates it by connection-agent token or by username and password. It then creates a device
 * tied to the session's public key and to the ports reserved earlier for that key, writes the
 * filtered device JSON and closes the session. Authentication, validation, creation, reservation
 * completion and the token update all run under one JVM-wide lock, with the user bound as the
 * Shiro subject. Errors become exit codes through CommandCommons.handleExceptions.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.di.Assisted;
import com.selleza.exceptions.CannotCreateException;
import com.selleza.exceptions.CannotPerformException;
import com.selleza.services.DeviceService;
import com.selleza.services.SshFormatKeyUtils;
import com.selleza.services.UserService;
import com.selleza.services.ValidationService;
import com.selleza.services.dto.DeviceCreateDto;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsService;
import com.selleza.services.remoteAgent.TokenService;
import com.selleza.services.remoteAgent.requests.AddMeRequest;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.ConnectionAgentToken;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.RemoteConfiguration;
import com.selleza.storage.entities.ReservedPorts;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.ThreadContext;
import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddMeCommand
    extends AbstractCommandSupport
    implements CommandClosingSession, CommandReadingRequest, CommandWritingResponse
{
    /**
     * Static, so it serializes adds across every AddMeCommand instance and session. A token's
     * usability check and its later deviceAdded update therefore cannot interleave with another
     * add.
     */
    private static final Object ADD_LOCK = new Object();
    private static final Logger logger = LoggerFactory.getLogger( AddMeCommand.class );
    /**
     * Public key of the connecting SSH session. It selects the port reservation and is stored in
     * OpenSSH format in the device's remote configuration, where DeleteMeCommand later compares
     * it.
     */
    private final PublicKey key;
    private final UserService userService;
    private final DeviceService deviceService;
    private final ObjectMapper objectMapper;
    private final ConnectionAgentReservedPortsService reservedPortsService;
    private final TokenService tokenService;
    private final ValidationService validationService;
    
    @Inject
    public AddMeCommand( @Assisted String command,
                         @Nullable @Assisted CloseableExecutorService executorService,
                         @Assisted ObjectMapper objectMapper,
                         @Assisted PublicKey key,
                         UserService userService,
                         DeviceService deviceService,
                         ConnectionAgentReservedPortsService reservedPortsService,
                         TokenService tokenService,
                         ValidationService validationService )
    {
        super( command, executorService );
        this.key = key;
        this.userService = userService;
        this.deviceService = deviceService;
        this.objectMapper = objectMapper;
        this.reservedPortsService = reservedPortsService;
        this.tokenService = tokenService;
        this.validationService = validationService;
    }

    @Override
    public void run()
    {
        CommandCommons.handleExceptions( getErrorStream(), objectMapper, this, logger );
    }

    @Override
    public RunnableWithExceptions commandAction()
    {
        return this::addDevice;
    }
    
    private void addDevice() {
        // The request is read before the lock is taken, so a slow client stream does not hold up
        // other adds.
        final AddMeRequest request = readRequestFromInputStream( AddMeRequest.class, getInputStream(), objectMapper );
        ConnectionAgentToken token = null;
        Device device = null;
        synchronized ( ADD_LOCK )
        {
            String username;
            // Token path: the acting user becomes the token's creator, and the requested device
            // group must equal the token's group. The checks run in this order, so an outdated
            // token is reported before a group mismatch.
            if ( request.tokenDefined() ) {
                token = tokenService.getByContentIgnoringDeviceGroup( request.getToken() );
                if ( !token.canBeUsed() )
                {
                    throw new CannotPerformException( "Token incorrect or outdated." );
                }
                if ( GetAddOptionsCommand.tokenIssuedForDeviceGroupTheUserNoLongerHasAccessTo( token ) )
                {
                    throw new CannotPerformException( "Token no longer valid for issuing user." );
                }
                if ( !token.getDeviceGroup().getId().equals( request.getDeviceGroup() ) )
                {
                    throw new CannotPerformException( "Incorrect device group selected." );
                }
                username = token.getCreatedBy().getLogin();
            } else {
                // Credential path: the request's own username becomes the acting user.
                if ( CommandCommons.usernameAndPasswordCorrect( request, userService ) ) {
                    username = request.getUsername();
                } else {
                    throw new CannotPerformException( "Username or password not correct." );
                }
            }
            try {
                // The user is bound before validation and creation so those services run with this
                // user as Shiro's current subject on this thread. The finally block unbinds it so
                // the identity does not stay on the thread after this command.
                bindUserToThreadContext( username );
                validationService.validate( request );

                // The reservation is looked up by the session key, so ports must already have been
                // reserved with the same key; otherwise no device is created.
                ReservedPorts reservedPorts = reservedPortsService.getReservationForKey( key );
                if ( reservedPorts == null )
                {
                    throw new CannotCreateException( "No valid port reservation detected.\n" );
                }

                // The device's address is localhost at the reserved main tunnel port, not the
                // device's own host.
                DeviceCreateDto dto = new DeviceCreateDto( new ConnectionAddress( "localhost", reservedPorts.getMainTunnelPort() ),
                    request.getSshConfig(), request.getLocation(), request.getDisabled(), request.getIntervals(),
                    request.getDeviceGroup(), null, request.getTags() );
                RemoteConfiguration remoteConfig = new RemoteConfiguration( SshFormatKeyUtils.toOpenSSHFormat( key ), reservedPorts.getMainTunnelPort(),
                    reservedPorts.getDvTunnelPort() );
                device = deviceService.create( dto, remoteConfig, request.getOsVersion(), request.getPlainConfig() );
                // The reservation is finished only after create succeeds; if create throws, it
                // stays open.
                reservedPortsService.finishReservation( reservedPorts );

                // Credential adds have no token; token adds save the new device id inside the
                // lock, before another add can read the token.
                if ( token != null )
                {
                    token.deviceAdded( device.getId() );
                    tokenService.save( token );
                }
            } finally {
                ThreadContext.unbindSubject();
            }
        }
        
        // Runs after the lock is released. device is non-null here because every failing branch
        // above throws.
        Map<String, ?> response = CommandCommons.deviceToJson( device, objectMapper );
        writeResponseToStream( response, getOutputStream(), objectMapper );
        // handleExceptions closes the session only for non-zero exit codes, so a successful add
        // closes it explicitly here.
        onExit( 0 );
        closeSession();
    }
    
    private void closeSession() {
        try
        {
            getServerSession().close();
        }
        catch ( IOException e )
        {
            logger.debug( "Cannot close server session.", e );
        }
    }
    
    private void bindUserToThreadContext( String username ) {
        // The principal is the login under the realm name ConnectionAgentService, marked
        // authenticated, with host localhost, no session, and a new DefaultSecurityManager on each
        // call.
        ThreadContext.bind( new DelegatingSubject( new SimplePrincipalCollection( username, "ConnectionAgentService" ), true, "localhost", null, new DefaultSecurityManager() ) );
    }
}
