/*
 * Maps SSH exec command names sent by a connection agent to command objects built by an assisted
 * factory. Each command gets the shared executor field and the JSON mapper, and the key-bound
 * commands also get the client's public key read from the SSH session. Blank or unrecognised names
 * fall back to the SSH library's UnknownCommand.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.remoteAgent.commands.AssistedSshCommandFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.PublicKey;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.shell.UnknownCommand;
import org.jvnet.hk2.guice.bridge.api.HK2Inject;

public class ConnectionAgentCommandFactory implements CommandFactory {
    private final AssistedSshCommandFactory assistedSshCommandFactory;

    /**
     * Passed unchanged to every command this factory creates.
     */
    private final CloseableExecutorService executorService = null;

    /**
     * Filled by field injection through the HK2 bridge rather than through the constructor, so it
     * is only set after construction.
     */
    @HK2Inject
    private ObjectMapper objectMapper;

    @Inject
    public ConnectionAgentCommandFactory(AssistedSshCommandFactory assistedSshCommandFactory) {
        this.assistedSshCommandFactory = assistedSshCommandFactory;
    }

    @Override
    public Command createCommand(ChannelSession channel, String command) {
        // Null is caught here, before the string switch, because switching on a null String throws
        // NullPointerException.
        if (StringUtils.isBlank(command))
            return new UnknownCommand(command);

        switch (command) {
            case "get-add-options":
                return assistedSshCommandFactory.createGetAddOptionsCommand(command, executorService, objectMapper);
            case "reserve-ports":
                // This case and the next three pass the key taken from the session, so their
                // commands act on behalf of that client key.
                return assistedSshCommandFactory.createReservePortsCommand(command, executorService, objectMapper, getKeyFromSession(channel));
            case "add-me":
                return assistedSshCommandFactory.createAddMeCommand(command, executorService, objectMapper, getKeyFromSession(channel));
            case "who-am-i":
                return assistedSshCommandFactory.createWhoAmICommand(command, executorService, objectMapper, getKeyFromSession(channel));
            case "delete-me":
                return assistedSshCommandFactory.createDeleteMeCommand(command, executorService, objectMapper, getKeyFromSession(channel));
        }
        // Any other name, including a case variant such as "WHO-AM-I", reaches this line.
        return new UnknownCommand(command);
    }

    /**
     * Reads the session property "CLIENT-PUBLICKEY" and yields null when it is absent.
     */
    public PublicKey getKeyFromSession(ChannelSession channel) {
        return ((PublicKey) channel.getSession().getProperties().get("CLIENT-PUBLICKEY"));
    }
}
