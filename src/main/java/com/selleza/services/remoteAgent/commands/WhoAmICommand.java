/*
 * Handles an SSH command that reports which device, if any, is registered to the client's public
 * key. It writes the device as JSON to the output stream, and errors go through the shared
 * CommandCommons handler.
 */
package com.selleza.services.remoteAgent.commands;

import com.selleza.di.Assisted;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.storage.entities.Device;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import dev.morphia.Datastore;

import java.security.PublicKey;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhoAmICommand extends AbstractCommandSupport implements CommandClosingSession, CommandWritingResponse {

    private static final Logger logger = LoggerFactory.getLogger(WhoAmICommand.class);

    private final PublicKey key;
    private final ObjectMapper objectMapper;
    private final Datastore datastore;

    @Inject
    public WhoAmICommand(@Assisted String command, @Nullable @Assisted CloseableExecutorService executorService,
                         @Assisted ObjectMapper objectMapper, @Nullable @Assisted PublicKey key, Datastore datastore) {
        super(command, executorService);

        this.key = key;
        this.objectMapper = objectMapper;
        this.datastore = datastore;
    }

    @Override
    public void run() {
        CommandCommons.handleExceptions(getErrorStream(), objectMapper, this, logger);
    }

    @Override
    public RunnableWithExceptions commandAction() {
        return this::whoAmI;
    }

    /**
     * With no key, or no device matching it, device stays null and is still passed to
     * deviceToJson, so a response is written in either case.
     */
    private void whoAmI() {
        Device device = null;
        if (key != null) {
            device = ConnectionAgentService.getDeviceByKey(key, datastore);
        }

        Map<String, ?> response = CommandCommons.deviceToJson(device, objectMapper);
        writeResponseToStream(response, getOutputStream(), objectMapper);
    }
}
