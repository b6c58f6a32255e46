/*
 * Builds the remote-agent SSH commands from per-invocation values: the command string, executor
 * and ObjectMapper. Commands that act on a client key also receive the session's public key.
 */
package com.selleza.services.remoteAgent.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.PublicKey;

import org.apache.sshd.common.util.threads.CloseableExecutorService;

public interface AssistedSshCommandFactory {
    /**
     * Takes no key, because the options lookup works only from the request's credentials or token.
     */
    public GetAddOptionsCommand createGetAddOptionsCommand( final String command, final CloseableExecutorService executorService, final ObjectMapper objectMapper );

    /**
     * keyFromSession is the key the new device is bound to and its port reservation is found by.
     */
    public AddMeCommand createAddMeCommand( final String command, final CloseableExecutorService executorService, final ObjectMapper objectMapper, final PublicKey keyFromSession );
    
    public ReservePortsCommand createReservePortsCommand( final String command, final CloseableExecutorService executorService, final ObjectMapper objectMapper, final PublicKey key );

    public WhoAmICommand createWhoAmICommand( final String command, final CloseableExecutorService executorService, final ObjectMapper objectMapper, final PublicKey keyFromSession );

    public DeleteMeCommand createDeleteMeCommand( final String command, final CloseableExecutorService executorService, final ObjectMapper objectMapper, final PublicKey keyFromSession );
}
