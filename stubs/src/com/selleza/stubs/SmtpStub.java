/*
 * Stand-in for the SMTP server that EmailServiceImpl (queued notifications) and CheckEmailSettingsServiceImpl
 * (test message) send through, which can't be had here: a subethasmtp server on 127.0.0.1 that accepts every
 * message, prints its envelope and text, and with --dir keeps each one as a numbered .eml file there, so a test
 * can see that a message arrived. With --auth user:password it requires AUTH PLAIN/LOGIN with exactly those
 * credentials (others get 535); without it no AUTH is offered and the client sends without logging in.
 * It speaks plain SMTP only: the STARTTLS setting still sends (in plain text, as the server offers no STARTTLS),
 * the SSL_TLS setting can't connect to it.
 * Start: java -cp <class path> com.selleza.stubs.SmtpStub [port] [--auth user:password] [--dir directory]
 *        (port 2525 if none is given)
 */
package com.selleza.stubs;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SmtpStub {

    private static final AtomicInteger received = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = 2525;
        String auth = null;
        Path dir = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--auth")) {
                auth = args[++i];
            } else if (args[i].equals("--dir")) {
                dir = Files.createDirectories(Path.of(args[++i]));
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        final Path store = dir;
        final SMTPServer.Builder builder = SMTPServer.port(port)
                .bindAddress(InetAddress.getByName("127.0.0.1"))
                .hostName("localhost")
                .messageHandlerFactory(context -> new Receiver(context, store));
        if (auth != null) {
            final String user = auth.substring(0, auth.indexOf(':'));
            final String password = auth.substring(auth.indexOf(':') + 1);
            builder.requireAuth().authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((u, p, context) -> {
                if (!user.equals(u) || !password.equals(p)) {
                    System.out.println("AUTH refused for [" + u + "]");
                    throw new LoginFailedException();
                }
            }));
        }
        final SMTPServer server = builder.build();
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("SMTP stand-in listening on 127.0.0.1:" + port + (auth != null ? " (AUTH required)" : "")
                + (store != null ? ", keeping messages in " + store.toAbsolutePath() : ""));
    }

    /** One SMTP transaction: the envelope sender, its recipients and the message text. */
    private static class Receiver implements MessageHandler {
        private final MessageContext context;
        private final Path store;
        private final List<String> recipients = new ArrayList<>();
        private String from;

        Receiver(MessageContext context, Path store) {
            this.context = context;
            this.store = store;
        }

        @Override
        public void from(String from) {
            this.from = from;
        }

        @Override
        public void recipient(String recipient) {
            recipients.add(recipient);
        }

        @Override
        public String data(InputStream data) throws IOException {
            final byte[] message = data.readAllBytes();
            final int n = received.incrementAndGet();
            System.out.println("--- message " + n + " from " + context.getRemoteAddress() + ", MAIL FROM <" + from
                    + ">, RCPT TO " + recipients + ", " + message.length + " bytes");
            System.out.println(new String(message, StandardCharsets.UTF_8));
            System.out.println("--- end of message " + n);
            if (store != null) {
                Files.write(store.resolve(String.format("%04d.eml", n)), message);
            }
            return null;
        }

        @Override
        public void done() {
        }
    }
}
