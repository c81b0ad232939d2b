/*
 * Serves on loopback an in-memory store that keeps one JSON export per account: handle routes each
 * request by path and method, a POST to /days is kept under its accountName once accountName and
 * updateTimestamp are checked to be primitives, and GET requests read the stored JSON back through
 * the acc query value, with 404 for an unknown account.
 */
package cloudserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud REST application that cloud/CloudApi talks to. It listens on loopback
 * only and keeps, per account, the last ExportPOJO JSON posted to it (in memory):
 * POST /days stores the body under its accountName; GET /last-update-timestamp?acc= answers the
 * stored updateTimestamp; GET /days?acc= answers the stored JSON. Unknown accounts get 404.
 */
public class CloudServer {
    private final HttpServer server;
    private final Map<String, String> exports = new ConcurrentHashMap<>();

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the given port (0 picks a free one). */
    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/days") && method.equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject export;
                try {
                    export = JsonParser.parseString(body).getAsJsonObject();
                } catch (RuntimeException e) {
                    respond(exchange, 400, null);
                    return;
                }
                JsonElement account = export.get("accountName");
                JsonElement timestamp = export.get("updateTimestamp");
                if (account == null || !account.isJsonPrimitive()
                        || timestamp == null || !timestamp.isJsonPrimitive()) {
                    respond(exchange, 400, null);
                    return;
                }
                exports.put(account.getAsString(), body);
                respond(exchange, 200, null);
            } else if (method.equals("GET")
                    && (path.equals("/days") || path.equals("/last-update-timestamp"))) {
                String account = queryValue(exchange, "acc");
                String stored = account == null ? null : exports.get(account);
                if (stored == null) {
                    respond(exchange, 404, null);
                } else if (path.equals("/days")) {
                    respond(exchange, 200, stored);
                } else {
                    JsonObject answer = new JsonObject();
                    answer.add("updateTimestamp",
                            JsonParser.parseString(stored).getAsJsonObject().get("updateTimestamp"));
                    respond(exchange, 200, answer.toString());
                }
            } else {
                respond(exchange, 404, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server alone until killed: port from the first argument, 8080 by default. */
    public static void main(String[] args) throws IOException {
        CloudServer cloudServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud server stand-in listening on " + cloudServer.baseUrl());
    }
}
