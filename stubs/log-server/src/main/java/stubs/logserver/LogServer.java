/*
 * Stand-in for the log server and its time API (not the real service): a small HTTP server on
 * loopback. It accepts log batches on POST front-logs/v2/logs, plain or gzip, keeps and prints
 * them, and answers POST v1/now from its own clock.
 */
package stubs.logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class LogServer implements AutoCloseable {

    private final HttpServer server;
    private final List<String> batches = new CopyOnWriteArrayList<>();

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/front-logs/v2/logs", this::logs);
        server.createContext("/v1/now", exchange -> answer(exchange, 200,
                "{\"resultCode\":\"OK\",\"payload\":{\"milliseconds\":" + System.currentTimeMillis() + "}}"));
        server.start();
    }

    /** Base URL of this server, for useBaseUrl and timeApiBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every batch received so far, as decoded JSON. */
    public List<String> batches() {
        return batches;
    }

    private void logs(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        String json = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        batches.add(json);
        System.out.println("log server: batch received " + json);
        answer(exchange, 200, "{\"indices\":[]}");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LogServer server = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("log server listening on " + server.baseUrl());
    }
}
