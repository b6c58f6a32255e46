/*
 * Extends the SSH server session so that authenticated sessions of the tunnel user are closed
 * after a set period with no inbound messages. This check is added on top of the library's own
 * idle check. handleMessage records the time of each inbound packet, and checkIdleTimeout compares
 * that time with now.
 */
package com.selleza.services.remoteAgent;

import java.time.Duration;
import java.time.Instant;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.session.helpers.TimeoutIndicator;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.ServerFactoryManager;
import org.apache.sshd.server.session.ServerSessionImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionAgentServerSession extends ServerSessionImpl {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionAgentServerSession.class);

    static final String TUNNEL_USERNAME = "robot";
    private final Duration inboundSilenceTimeout;

    /**
     * Volatile so that the time written when a message is handled is visible to whichever thread
     * runs the idle check. It starts at construction, so a new session gets a full window.
     */
    private volatile Instant lastInbound = Instant.now();

    public ConnectionAgentServerSession(ServerFactoryManager server, IoSession ioSession, Duration inboundSilenceTimeout) throws Exception {
        super(server, ioSession);
        this.inboundSilenceTimeout = inboundSilenceTimeout;
    }

    @Override
    protected void handleMessage(Buffer buffer) throws Exception {
        lastInbound = Instant.now();
        super.handleMessage(buffer);
    }

    @Override
    protected TimeoutIndicator checkIdleTimeout(Instant now, Duration idleTimeout) {
        // The library's verdict wins; the extra check applies only when the library reports no
        // timeout (null) and the session belongs to the tunnel user.
        TimeoutIndicator result = super.checkIdleTimeout(now, idleTimeout);
        if (result == null && isAuthenticated() && TUNNEL_USERNAME.equals(getUsername())) {
            Duration silent = Duration.between(lastInbound, now);
            // Strictly greater: with a 60 s timeout, 60 s of silence keeps the session and 61 s
            // closes it.
            if (silent.compareTo(inboundSilenceTimeout) > 0) {
                logger.info("Closing connection agent session for device [{}]: nothing received for {} s.", getProperties().get("DEVICE-ID"), silent.getSeconds());
                return new TimeoutIndicator(TimeoutIndicator.TimeoutStatus.IdleTimeout, inboundSilenceTimeout, silent);
            }
        }
        return result;
    }

    public Instant getLastInbound() {
        return lastInbound;
    }
}
