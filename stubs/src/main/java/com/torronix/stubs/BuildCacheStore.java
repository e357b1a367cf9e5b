/*
 * Stands in for the server's remote build cache node that the extension's remote build cache service calls at
 * <server>/cache/<hexKey> (or the configured cache URL pointed here):
 *   PUT /cache/<key>   stores the body (an entry) as <dir>/<key>, answers 201
 *   GET /cache/<key>   200 with the stored entry, 404 on a miss (HEAD likewise, without the body)
 * Started with --cache-user and --cache-password, it checks basic credentials and answers 401 with a Basic challenge
 * when they are missing or wrong.
 */
package com.torronix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

final class BuildCacheStore {

    private final Path dir;
    private final String expectedAuthorization;

    BuildCacheStore(Path dir, String user, String password) throws IOException {
        this.dir = Files.createDirectories(dir);
        this.expectedAuthorization = user == null ? null
            : "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/cache/".length());
        String method = exchange.getRequestMethod();
        if (expectedAuthorization != null && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StandInServer.readBody(exchange);
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"build cache\"");
            StandInServer.text(exchange, 401, "Credentials required.\n");
        } else if (!key.matches("[0-9A-Za-z]{1,128}")) {
            StandInServer.readBody(exchange);
            StandInServer.text(exchange, 400, "Not a cache key: " + key + "\n");
        } else if ("PUT".equals(method)) {
            Path temp = Files.createTempFile(dir, key, ".tmp");
            Files.write(temp, StandInServer.readBody(exchange));
            Files.move(temp, dir.resolve(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            System.out.println("Cache stored " + key + " (" + Files.size(dir.resolve(key)) + " bytes)");
            StandInServer.reply(exchange, 201, null, (byte[]) null);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            Path entry = dir.resolve(key);
            if (Files.isRegularFile(entry)) {
                StandInServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(entry));
            } else {
                StandInServer.text(exchange, 404, "No cache entry " + key + "\n");
            }
        } else {
            StandInServer.readBody(exchange);
            exchange.getResponseHeaders().set("Allow", "GET, HEAD, PUT");
            StandInServer.text(exchange, 405, "Only GET, HEAD and PUT.\n");
        }
    }
}
