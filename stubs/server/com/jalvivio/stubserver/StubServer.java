/*
 * Stand-in for the app's two backends, which can't be had here: the loyalty API (LoyaltyRoutes) and the
 * order-ahead API (OrderAheadRoutes), served by one small HTTP server on this machine (the JDK's
 * com.sun.net.httpserver) with in-memory state. The app finds it through its URL resources.
 */
package com.jalvivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The port that the app's URL resources name. */
    public static final int PORT = 8765;

    private static StubServer running;

    final HttpServer http;
    public final LoyaltyRoutes loyalty;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        loyalty = new LoyaltyRoutes(this);
        new OrderAheadRoutes(this);
        http.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer(PORT);
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on port " + PORT, e);
            }
        }
        return running;
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
