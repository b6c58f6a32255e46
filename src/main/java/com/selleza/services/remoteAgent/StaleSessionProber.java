package com.selleza.services.remoteAgent;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.SshServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a connection-agent (device) session authenticates, every other open session for the
 * same device is sent a keepalive probe, and if it fails to send any traffic within the
 * configured timeout, it is closed.
 */
public class StaleSessionProber implements SessionListener {
	private static final Logger logger = LoggerFactory.getLogger(StaleSessionProber.class);

	private static final String KEEPALIVE_REQUEST = "keepalive@openssh.com";

	private final SshServer sshd;
	private final Duration probeTimeout;

	public StaleSessionProber(SshServer sshd, Duration probeTimeout) {
		this.sshd = sshd;
		this.probeTimeout = probeTimeout;
	}

	@Override
	public void sessionEvent(Session session, Event event) {
		if (event != Event.Authenticated) {
			return;
		}
		// Only "robot" logins carrying a DEVICE-ID property can trigger probing. Every other
		// session is ignored.
		if (!"robot".equals(session.getUsername())) {
			return;
		}

		var deviceId = session.getProperties().get("DEVICE-ID");
		if (deviceId == null) {
			// Not a device session
			return;
		}

		for (AbstractSession other : sshd.getActiveSessions()) {
			// Compared by identity
			if (other == session || !other.isOpen()) {
				continue;
			}

			// Sessions of other types, or for a different device, are never probed.
			if (other instanceof ConnectionAgentServerSession && deviceId.equals(other.getProperties().get("DEVICE-ID"))) {
				probe((ConnectionAgentServerSession)other, deviceId);
			}
		}
	}

	private void probe(ConnectionAgentServerSession session, Object deviceId) {
		var probeSentAt = Instant.now();

		// OpenSSH keepalive global request with "want-reply" set, so any answer
		// from the peer counts as inbound traffic.
		try {
			// Capacity hint: the request name plus 8 bytes, i.e. 4 for the string length prefix, 1
			// for the want-reply flag, and spare room.
			Buffer request = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST, KEEPALIVE_REQUEST.length() + 8);
			request.putString(KEEPALIVE_REQUEST);
			request.putBoolean(true);
			// The reply handler is empty because the check below reads only the session's last
			// inbound time, not the reply content.
			session.request(request, KEEPALIVE_REQUEST, (cmd, reply) -> {});
		} catch (IOException e) {
			// Sending failed, so no close is scheduled and the session is left open.
			logger.debug("Cannot probe older connection agent session for device [{}].", deviceId, e);
			return;
		}

		sshd.getScheduledExecutorService().schedule(() -> {
			// Any packet received after the probe was sent moves lastInbound past probeSentAt and
			// keeps the session. A session already closed by other means is skipped.
			if (session.isOpen() && session.getLastInbound().isBefore(probeSentAt)) {
				logger.info("Closing older connection agent session for device [{}]: no answer to probe in {} s.", deviceId, probeTimeout.getSeconds());
				session.close(true);
			}
		}, probeTimeout.toMillis(), TimeUnit.MILLISECONDS);
	}
}
