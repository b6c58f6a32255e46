/*
 * Stand-in for the connection agent, the program on a firewall that connects out to the program's own SSH server
 * (services/remoteAgent, ConnectionAgentServiceImpl), which can't be had here: a plain Apache SSHD client.
 * It logs in by public key (the key in <key file>, made as a new RSA key there when the file doesn't exist; the
 * server binds devices and port reservations to it), as "register" to run one agent command, writing its JSON body
 * to the command's input and printing the answer, the error text and the exit status (0 ok, 3 invalid request,
 * 6 refused, 5 other), or as "robot" for "tunnel", which opens the remote port forwards given (the server lets a
 * session listen only on the main and dv tunnel ports of the key's device or reservation) and keeps them open
 * until the server closes the session or Ctrl+C, with a heartbeat so the server's silence timeout never fires.
 * A token other than "-" is put into the body as "token"; without one the body carries username and password.
 *   commands: get-add-options {"username":..,"password":..}   reserve-ports {"mainTunnelPort":..,"dvTunnelPort":..}
 *             add-me {"deviceGroup":"<uuid>","sshConfig":{..},..}   who-am-i (no body)   delete-me {"deviceId":"<uuid>"}
 *             tunnel <remote port>:<local host>:<local port> ...
 * Start: java -cp <class path> com.selleza.stubs.AgentStub <host> <port> <key file> <token|-> <command> [<json>|@<file>]
 *        java -cp <class path> com.selleza.stubs.AgentStub <host> <port> <key file> - tunnel 2000:127.0.0.1:22 2001:127.0.0.1:443
 */
package com.selleza.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.forward.PortForwardingEventListener;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionHeartbeatController;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.util.EnumSet;

public class AgentStub {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Usage: AgentStub <host> <port> <key file> <token|-> <command> [<json>|@<file>] | tunnel <remote port>:<local host>:<local port> ...");
            System.exit(2);
        }
        final String host = args[0];
        final int port = Integer.parseInt(args[1]);
        final KeyPair key = loadOrCreateKey(Path.of(args[2]));
        final String token = args[3];
        final String command = args[4];
        final boolean tunnel = command.equals("tunnel");

        final SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier((session, address, serverKey) -> {
            System.out.println("Server " + address + " key " + KeyUtils.getFingerPrint(serverKey));
            return true;
        });
        client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        if (tunnel) {
            client.setSessionHeartbeat(SessionHeartbeatController.HeartbeatType.IGNORE, Duration.ofSeconds(30));
        }
        client.start();
        try (ClientSession session = client.connect(tunnel ? "robot" : "register", host, port).verify(TIMEOUT).getSession()) {
            session.addPublicKeyIdentity(key);
            session.auth().verify(TIMEOUT);
            if (tunnel) {
                openTunnels(session, args);
            } else {
                System.exit(runCommand(session, command, body(token, args.length > 5 ? args[5] : null)));
            }
        } finally {
            client.stop();
        }
    }

    /** Runs one agent command with the body on its input; prints its output, error text and exit status. */
    private static int runCommand(ClientSession session, String command, byte[] body) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        try (ChannelExec channel = session.createExecChannel(command)) {
            channel.setOut(out);
            channel.setErr(err);
            channel.open().verify(TIMEOUT);
            try (OutputStream in = channel.getInvertedIn()) {
                in.write(body);
            }
            channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED, ClientChannelEvent.EXIT_STATUS), TIMEOUT);
            final Integer status = channel.getExitStatus();
            System.out.println(command + " answer: " + out.toString(StandardCharsets.UTF_8));
            if (err.size() > 0) {
                System.out.println(command + " error: " + err.toString(StandardCharsets.UTF_8));
            }
            System.out.println(command + " exit status: " + status);
            return status == null ? 1 : status;
        }
    }

    /** Asks the server to listen on each remote port and forward what arrives there to the local address. */
    private static void openTunnels(ClientSession session, String[] args) throws Exception {
        session.addPortForwardingEventListener(new PortForwardingEventListener() {
            @Override
            public void establishedExplicitTunnel(Session s, SshdSocketAddress local, SshdSocketAddress remote,
                                                  boolean localForwarding, SshdSocketAddress bound, Throwable reason) {
                if (reason == null) {
                    System.out.println("Forward " + remote + " -> " + local + " open");
                }
            }
        });
        for (int i = 5; i < args.length; i++) {
            final String[] spec = args[i].split(":");
            try {
                session.startRemotePortForwarding(new SshdSocketAddress("localhost", Integer.parseInt(spec[0])),
                        new SshdSocketAddress(spec[1], Integer.parseInt(spec[2])));
            } catch (Exception e) {
                System.out.println("Forward " + args[i] + " refused: " + e.getMessage());
            }
        }
        session.waitFor(EnumSet.of(ClientSession.ClientSessionEvent.CLOSED), 0L);
        System.out.println("Session closed.");
    }

    /** The body as given (inline or @file, none for an empty one), with the token put in unless it is "-". */
    private static byte[] body(String token, String given) throws Exception {
        String text = given == null ? "" : given.startsWith("@") ? Files.readString(Path.of(given.substring(1))) : given;
        if (!token.equals("-")) {
            final ObjectMapper mapper = new ObjectMapper();
            final ObjectNode node = text.isBlank() ? mapper.createObjectNode() : (ObjectNode) mapper.readTree(text);
            node.put("token", token);
            text = mapper.writeValueAsString(node);
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static KeyPair loadOrCreateKey(Path file) throws Exception {
        final KeyPair key;
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                key = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName(file.toString()), in, null).iterator().next();
            }
        } else {
            key = KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 3072);
            try (OutputStream out = Files.newOutputStream(file)) {
                OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(key, "agent-stub", null, out);
            }
        }
        final ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        OpenSSHKeyPairResourceWriter.INSTANCE.writePublicKey(key.getPublic(), "", publicKey);
        System.out.println("Agent key " + publicKey.toString(StandardCharsets.UTF_8).trim());
        return key;
    }
}
