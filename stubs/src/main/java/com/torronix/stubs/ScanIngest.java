/*
 * Stands in for the server's build scan ingest and scan pages, as the extension's HttpScanPublisher and ScanPublisher
 * call them:
 *   POST /in/maven/<mavenVersion>/<extensionVersion>, Content-Type application/vnd.gradle.scan, body = the spool file.
 *     A body that decodes (SpoolDecoder) is stored as <dir>/<id>.scan and answered 200 with Content-Type exactly
 *     application/vnd.gradle.scan-ack+json and {"id": ..., "scanUrl": ...}; the id is the first 16 hex digits of the
 *     SHA-256 of the upload, the URL is /s/<id> on this stand-in. Anything else is answered 400 with
 *     text/vnd.gradle.scan-error, whose text the client shows as the rejection message.
 *   GET /s/<id>: the scan's events decoded from the stored upload, one line per event (text/plain).
 *   GET /s/: the stored scans, one line each.
 */
package com.torronix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

final class ScanIngest {

    private static final String SCAN_ERROR = "text/vnd.gradle.scan-error";

    private final Path dir;

    ScanIngest(Path dir) throws IOException {
        this.dir = Files.createDirectories(dir);
    }

    void upload(HttpExchange exchange) throws IOException {
        // path segments after /in/maven/: <mavenVersion>/<extensionVersion>
        String[] versions = exchange.getRequestURI().getPath().substring("/in/maven/".length()).split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || versions.length != 2) {
            StandInServer.reply(exchange, 400, SCAN_ERROR, "Expected POST /in/maven/<mavenVersion>/<extensionVersion>.");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !"application/vnd.gradle.scan".equals(contentType.split(";")[0].trim())) {
            StandInServer.reply(exchange, 400, SCAN_ERROR, "Expected Content-Type application/vnd.gradle.scan, got " + contentType + ".");
            return;
        }
        byte[] upload = StandInServer.readBody(exchange);
        List<String> events;
        try {
            events = SpoolDecoder.decode(upload);
        } catch (IOException | RuntimeException e) {
            StandInServer.reply(exchange, 400, SCAN_ERROR, "The upload is not a build scan spool file: " + e + ".");
            return;
        }
        String id = idOf(upload);
        Files.write(dir.resolve(id + ".scan"), upload);
        Files.write(dir.resolve(id + ".txt"), ("Maven " + versions[0] + ", extension " + versions[1] + ", "
            + events.size() + " events\n").getBytes(StandardCharsets.UTF_8));
        String scanUrl = StandInServer.baseUrl(exchange) + "s/" + id;
        String accessKey = exchange.getRequestHeaders().getFirst("X-User-Access-Key");
        System.out.println("Stored scan " + id + " (" + events.size() + " events): " + scanUrl
            + (accessKey == null ? "" : ", access key " + accessKey));
        StandInServer.reply(exchange, 200, "application/vnd.gradle.scan-ack+json",
            "{\"id\":" + StandInServer.json(id) + ",\"scanUrl\":" + StandInServer.json(scanUrl) + "}");
    }

    void view(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/s/".length());
        if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
            StandInServer.text(exchange, 405, "Only GET.\n");
            return;
        }
        StringBuilder page = new StringBuilder();
        if (id.isEmpty()) {
            try (DirectoryStream<Path> stored = Files.newDirectoryStream(dir, "*.txt")) {
                for (Path summary : stored) {
                    String name = summary.getFileName().toString();
                    page.append(StandInServer.baseUrl(exchange)).append("s/").append(name, 0, name.length() - 4)
                        .append("  ").append(new String(Files.readAllBytes(summary), StandardCharsets.UTF_8));
                }
            }
        } else {
            Path scan = dir.resolve(id + ".scan");
            if (!id.matches("[0-9a-f]+") || !Files.isRegularFile(scan)) {
                StandInServer.text(exchange, 404, "No scan " + id + " here.\n");
                return;
            }
            page.append(new String(Files.readAllBytes(dir.resolve(id + ".txt")), StandardCharsets.UTF_8));
            for (String event : SpoolDecoder.decode(Files.readAllBytes(scan))) {
                page.append(event).append('\n');
            }
        }
        StandInServer.text(exchange, 200, page.toString());
    }

    private static String idOf(byte[] upload) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(upload);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
