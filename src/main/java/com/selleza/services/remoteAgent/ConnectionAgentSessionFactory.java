/*
 * Makes the SSH server create ConnectionAgentServerSession instances, each given the inbound
 * silence timeout passed to this factory.
 */
package com.selleza.services.remoteAgent;

import java.time.Duration;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.server.ServerFactoryManager;
import org.apache.sshd.server.session.ServerSessionImpl;
import org.apache.sshd.server.session.SessionFactory;

public class ConnectionAgentSessionFactory extends SessionFactory {
    private final Duration inboundSilenceTimeout;

    public ConnectionAgentSessionFactory(ServerFactoryManager server, Duration inboundSilenceTimeout) {
        super(server);
        this.inboundSilenceTimeout = inboundSilenceTimeout;
    }

    @Override
    protected ServerSessionImpl doCreateSession(IoSession ioSession) throws Exception {
        return new ConnectionAgentServerSession(this.getServer(), ioSession, inboundSilenceTimeout);
    }
}
