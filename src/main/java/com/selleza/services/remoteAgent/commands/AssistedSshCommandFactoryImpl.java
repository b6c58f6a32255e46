/*
 * Implements the command factory by hand. Per-invocation arguments come from the caller, and the
 * long-lived services held here are passed into each new command's constructor. Every create
 * method returns a fresh command instance. Services arrive by constructor injection, except
 * ValidationService, which the HK2-Guice bridge fills into a field. The Datastore goes only to
 * ReservePortsCommand and WhoAmICommand.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.services.DeviceGroupService;
import com.selleza.services.DeviceService;
import com.selleza.services.UserService;
import com.selleza.services.ValidationService;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsService;
import com.selleza.services.remoteAgent.TokenService;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.morphia.Datastore;

import java.security.PublicKey;

import javax.inject.Inject;

import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.jvnet.hk2.guice.bridge.api.HK2Inject;

public class AssistedSshCommandFactoryImpl
    implements AssistedSshCommandFactory
{
    private final UserService userService;
    private final DeviceGroupService deviceGroupService;
    private final TokenService tokenService;
    private final ConnectionAgentReservedPortsService reservedPortsService;
    private final DeviceService deviceService;
    private final Datastore datastore;

    /**
     * Field-injected, so it is not set while the constructor runs. It is read each time
     * AddMeCommand or ReservePortsCommand is built, and those commands receive whatever value the
     * field holds at that moment.
     */
    @HK2Inject
    private ValidationService validationService;
    
    @Inject
    public AssistedSshCommandFactoryImpl( UserService userService,
                                          DeviceGroupService deviceGroupService,
                                          TokenService tokenService,
                                          ConnectionAgentReservedPortsService reservedPortsService,
                                          DeviceService deviceService,
                                          Datastore datastore )
    {
        this.userService = userService;
        this.deviceGroupService = deviceGroupService;
        this.tokenService = tokenService;
        this.reservedPortsService = reservedPortsService;
        this.deviceService = deviceService;
        this.datastore = datastore;
    }

    @Override
    public GetAddOptionsCommand createGetAddOptionsCommand( final String command,
                                                            final CloseableExecutorService executorService,
                                                            final ObjectMapper objectMapper )
    {
        // GetAddOptionsCommand receives neither a key nor the validation service; its result
        // depends only on the request's credentials or token.
        return new GetAddOptionsCommand( command, executorService, objectMapper, userService, deviceGroupService,
            tokenService, reservedPortsService );
    }

    @Override
    public AddMeCommand createAddMeCommand( final String command,
                                            final CloseableExecutorService executorService,
                                            final ObjectMapper objectMapper,
                                            final PublicKey keyFromSession )
    {
        // keyFromSession becomes the key AddMeCommand uses to find the port reservation and to
        // fill the device's remote configuration.
        return new AddMeCommand( command, executorService, objectMapper, keyFromSession, userService, deviceService,
            reservedPortsService, tokenService, validationService );
    }
    
    @Override
    public ReservePortsCommand createReservePortsCommand( final String command,
                                                          final CloseableExecutorService executorService,
                                                          final ObjectMapper objectMapper,
                                                          final PublicKey key )
    {
        // This command alone receives the reservation service, token service, Datastore and
        // validation service together.
        return new ReservePortsCommand( command, executorService, objectMapper, key, userService, reservedPortsService, tokenService, datastore, validationService );
    }

    @Override
    public WhoAmICommand createWhoAmICommand( final String command,
                                              final CloseableExecutorService executorService,
                                              final ObjectMapper objectMapper,
                                              final PublicKey keyFromSession )
    {
        // WhoAmICommand needs only the key and the Datastore.
        return new WhoAmICommand( command, executorService, objectMapper, keyFromSession, datastore );
    }

    @Override
    public DeleteMeCommand createDeleteMeCommand( final String command,
                                                  final CloseableExecutorService executorService,
                                                  final ObjectMapper objectMapper,
                                                  final PublicKey keyFromSession )
    {
        // DeleteMeCommand compares keyFromSession with the stored key of the device it is asked to
        // delete.
        return new DeleteMeCommand( command, executorService, objectMapper, keyFromSession, deviceService );
    }
}
