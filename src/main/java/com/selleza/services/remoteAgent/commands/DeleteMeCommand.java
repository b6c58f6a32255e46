/*
 * Lets a connected agent remove the device registered with its own key. It reads a JSON request
 * naming a device id and checks that the device's stored public key equals the session key in
 * OpenSSH form. It then asks DeviceService to schedule deletion and writes back whether that was
 * scheduled. Errors flow through CommandCommons.handleExceptions.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.di.Assisted;
import com.selleza.exceptions.CannotDeleteException;
import com.selleza.services.DeviceService;
import com.selleza.services.SshFormatKeyUtils;
import com.selleza.services.remoteAgent.requests.DeleteMeRequest;
import com.selleza.storage.entities.Device;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import java.security.PublicKey;

import javax.annotation.Nullable;

import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteMeCommand
    extends AbstractCommandSupport
    implements CommandClosingSession, CommandReadingRequest, CommandWritingResponse
{
    private static final Logger logger = LoggerFactory.getLogger( DeleteMeCommand.class );
    private final PublicKey key;
    private final DeviceService deviceService;
    private final ObjectMapper objectMapper;
    
    @Inject
    public DeleteMeCommand( @Assisted String command,
                            @Nullable @Assisted CloseableExecutorService executorService,
                            @Assisted ObjectMapper objectMapper,
                            @Assisted PublicKey key,
                            DeviceService deviceService )
    {
        super( command, executorService );
        this.key = key;
        this.deviceService = deviceService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void run()
    {
        CommandCommons.handleExceptions( getErrorStream(), objectMapper, this, logger );
    }

    @Override
    public RunnableWithExceptions commandAction()
    {
        return this::deleteDevice;
    }
    
    /**
     * A missing device and a key mismatch give different messages. A device without a remote
     * configuration is reported the same way as a wrong key.
     */
    private void deleteDevice() {
        final DeleteMeRequest request = readRequestFromInputStream( DeleteMeRequest.class, getInputStream(), objectMapper );
        final Device device = deviceService.getById( request.getDeviceId() );
        if ( device == null ) {
            throw new CannotDeleteException( "Device does not exist." );
        }
        // Keys are compared as OpenSSH-format text, the same form AddMeCommand stores, so only the
        // session holding the registering key passes.
        if ( device.getRemoteConfig() != null && device.getRemoteConfig().getPublicKey().equals( SshFormatKeyUtils.toOpenSSHFormat( key ) ) ) {
            boolean scheduled = deviceService.requestDeletionOfDevice( request.getDeviceId(), true );
            // The response is JSON such as {"scheduledForDeletion": true}. The session stays open
            // because handleExceptions closes it only on non-zero exit codes.
            writeResponseToStream( ImmutableMap.of( "scheduledForDeletion", scheduled ), getOutputStream(), objectMapper );
            onExit( 0 );
        } else {
            throw new CannotDeleteException( "Incorrect device ID." );
        }
    }
}
