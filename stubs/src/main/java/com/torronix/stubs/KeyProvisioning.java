/*
 * Stands in for the server's access-key sign-in service that the extension's KeyProvisioner calls (a plain stand-in:
 * no user, no sign-in, every request is granted):
 *   POST /provision-access-key/init/<tool>/<version>/<description>
 *     200 application/vnd.gradle.key-provision-init+json {"confirm": ..., "fetch": ...}, both server-relative paths
 *   GET  /provision-access-key/confirm/<request>   a page saying the request is confirmed (what the browser opens)
 *   POST /provision-access-key/fetch/<request>
 *     200 application/vnd.gradle.key-provision-fetch+json {"key": <fresh random key>, "message": ...}; a request is
 *     fetched once, a second fetch or an unknown request gets {"message": ...} with no key.
 */
package com.torronix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class KeyProvisioning {

    private static final String BASE = "/provision-access-key/";

    private final SecureRandom random = new SecureRandom();
    /** Open requests: id to the description given at init. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();

    void handle(HttpExchange exchange) throws IOException {
        StandInServer.readBody(exchange);
        String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && path[0].equals("init") && path.length == 4) {
            String id = UUID.randomUUID().toString();
            requests.put(id, path[1] + " " + path[2] + " on " + path[3]);
            StandInServer.reply(exchange, 200, "application/vnd.gradle.key-provision-init+json",
                "{\"confirm\":" + StandInServer.json("provision-access-key/confirm/" + id)
                    + ",\"fetch\":" + StandInServer.json("provision-access-key/fetch/" + id) + "}");
        } else if ("GET".equals(method) && path[0].equals("confirm") && path.length == 2) {
            String description = requests.get(path[1]);
            String text = description == null ? "No open access key request " + path[1] + "."
                : "Access key request from " + description + " confirmed. Return to the build.";
            StandInServer.reply(exchange, description == null ? 404 : 200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>");
        } else if ("POST".equals(method) && path[0].equals("fetch") && path.length == 2) {
            String description = requests.remove(path[1]);
            String body = description == null ? "{\"message\":\"No open access key request " + path[1] + ".\"}"
                : "{\"key\":" + StandInServer.json(freshKey())
                    + ",\"message\":" + StandInServer.json("Key issued by the stand-in server for " + description + ".") + "}";
            StandInServer.reply(exchange, 200, "application/vnd.gradle.key-provision-fetch+json", body);
        } else {
            StandInServer.text(exchange, 404, "Not a provisioning path: " + method + " " + exchange.getRequestURI() + "\n");
        }
    }

    private String freshKey() {
        String alphabet = "abcdefghijklmnopqrstuvwxyz234567";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 52; i++) {
            key.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return key.toString();
    }
}
