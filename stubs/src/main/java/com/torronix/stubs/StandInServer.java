/*
 * Stands in for the server the extension talks to, as a whole: one HTTP server on a port of this machine, with a folder
 * for what it stores. It answers only the paths the extension's code calls:
 *   POST /in/maven/<mavenVersion>/<extensionVersion>      scan upload           (ScanIngest)
 *   GET  /s/ and /s/<id>                                  stored scans, decoded (ScanIngest, SpoolDecoder)
 *   GET  /entitlements/maven-extension                    licence server        (LicenceRefusal: always refuses)
 *   POST /provision-access-key/init/<tool>/<ver>/<desc>   access-key sign-in    (KeyProvisioning)
 *   GET/PUT /cache/<key>                                  remote build cache    (BuildCacheStore)
 *
 * java -jar stubs/target/stand-in-server.jar --port 8765 --dir target/stub-data [--cache-user U --cache-password P]
 */
package com.torronix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = 8765;
        Path dir = Paths.get("target/stub-data");
        String cacheUser = null;
        String cachePassword = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--dir": dir = Paths.get(args[i + 1]); break;
                case "--cache-user": cacheUser = args[i + 1]; break;
                case "--cache-password": cachePassword = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]
                    + " (use --port N --dir DIR [--cache-user U --cache-password P])");
            }
        }
        Files.createDirectories(dir);

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        ScanIngest scans = new ScanIngest(dir.resolve("scans"));
        KeyProvisioning keys = new KeyProvisioning();
        BuildCacheStore cache = new BuildCacheStore(dir.resolve("cache"), cacheUser, cachePassword);
        server.createContext("/in/maven/", guarded(scans::upload));
        server.createContext("/s/", guarded(scans::view));
        server.createContext("/entitlements/", guarded(LicenceRefusal::refuse));
        server.createContext("/provision-access-key/", guarded(keys::handle));
        server.createContext("/cache/", guarded(cache::handle));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in server on http://localhost:" + server.getAddress().getPort() + "/, storing in "
            + dir.toAbsolutePath() + (cacheUser == null ? "" : ", build cache needs basic credentials"));
    }

    /** Logs a handler's failure and answers 500 instead of dropping the connection. */
    private static HttpHandler guarded(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                try {
                    text(exchange, 500, "Stand-in server failed: " + e + "\n");
                } catch (IOException | RuntimeException ignored) {
                    exchange.close();
                }
            }
        };
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "text/plain; charset=utf-8", body);
    }

    /** The base URL of this stand-in as the client addressed it, ending in "/". */
    static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort()) + "/";
    }

    /** Quotes a string as a JSON string value. */
    static String json(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private StandInServer() {
    }
}
