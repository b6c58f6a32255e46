/*
 * Stand-in for the vendor's licence server, which can't be had here. PermissionsServiceImpl (importOnline,
 * forceCheckOnline, the renewal schedule) and StartCommand POST "license=<uuid>&instance=<uuid>" form data to it
 * and read a licence text from a 200 answer, or the error stream of any other answer. This stand-in never issues
 * a licence: it reads what is posted, logs it and always answers 403 with a short text, so the callers go down
 * their own refusal path ("The licence server refused the licence ...", StartCommand's exit 11).
 * Start: java -cp <class path> com.selleza.stubs.LicenceServerStub [port]   (port 8443 if none is given)
 * and point the setting licenseServerUrl at http://127.0.0.1:<port>/license/check
 */
package com.selleza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServerStub {

    static final String REFUSAL = "No licence is issued by this licence server stand-in.";

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenceServerStub::refuse);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("Licence server stand-in listening on http://127.0.0.1:" + port + "/license/check (refuses every request)");
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        try (exchange) {
            final String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " [" + posted + "] -> 403");
            final byte[] answer = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        }
    }
}
