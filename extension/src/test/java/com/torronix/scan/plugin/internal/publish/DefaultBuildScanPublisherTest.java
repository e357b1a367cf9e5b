package com.torronix.scan.plugin.internal.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torronix.scan.event.transport.Rejection;
import com.torronix.scan.plugin.internal.accesskey.AccessKeyLoader;
import com.torronix.scan.plugin.internal.accesskey.AccessKeyRegistry;
import com.torronix.scan.plugin.internal.events.FileEventStream;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.logging.NullLogger;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.plugin.internal.spool.SpoolOutcome;
import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.version.BuildAgentVersion;
import com.torronix.scan.version.ToolVersionParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scan upload as the extension makes it (DefaultBuildScanPublisher, HttpScanPublisher, ScanPublisher,
 * RequestExecutor), against a tiny in-test server that records the request and answers what the test sets.
 */
public class DefaultBuildScanPublisherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final Map<String, Object> request = new ConcurrentHashMap<>();
    private volatile int status;
    private volatile String contentType;
    private volatile String reply;
    private final List<String> log = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            request.put("method", exchange.getRequestMethod());
            request.put("path", exchange.getRequestURI().getPath());
            exchange.getRequestHeaders().forEach((name, values) -> request.put(name.toLowerCase(), values.get(0)));
            request.put("body", readAll(exchange.getRequestBody()));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("Server", "in-test");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void uploadsTheSpoolWithTheAccessKeyFromTheKeysFileAndPrintsTheLink() throws IOException {
        File keys = tmp.newFile("keys.properties");
        Files.write(keys.toPath(), "localhost=the-access-key\n".getBytes(StandardCharsets.UTF_8));
        answer(200, "application/vnd.gradle.scan-ack+json", "{\"id\":\"abc\",\"scanUrl\":\"http://localhost/s/abc\",\"message\":\"one\\ntwo\"}");
        File spool = spool();

        PublishResult result = publish(spool, AccessKeyLoader.load(null, keys).getRegistry());

        assertEquals("POST", request.get("method"));
        assertEquals("/in/maven/3.9.6/1.2.3", request.get("path"));
        assertEquals("application/vnd.gradle.scan", request.get("content-type"));
        assertEquals(Base64.getEncoder().withoutPadding().encodeToString("the-access-key".getBytes(StandardCharsets.UTF_8)), request.get("x-user-access-key"));
        assertNotNull(request.get("x-request-id"));
        assertArrayEquals(new byte[]{31, -117, 8, 0, 42}, (byte[]) request.get("body"));
        assertEquals("abc", result.buildScan.getBuildScanId());
        assertEquals("http://localhost/s/abc", result.buildScan.getBuildScanUri().toString());
        assertTrue(log.toString(), log.containsAll(java.util.Arrays.asList("Identifier: http://localhost/s/abc", "UserInput: one", "UserInput: two")));
        assertFalse("the published spool is closed", spool.exists());
    }

    @Test
    public void aRedirectToARelativeLocationIsFollowed() throws IOException {
        server.createContext("/in/", exchange -> {
            readAll(exchange.getRequestBody());
            exchange.getResponseHeaders().set("Location", "/elsewhere/in");
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        answer(200, "application/vnd.gradle.scan-ack+json", "{\"id\":\"abc\",\"scanUrl\":\"http://localhost/s/abc\"}");

        PublishResult result = publish(spool(), AccessKeyRegistry.EMPTY);

        assertEquals("/elsewhere/in", request.get("path"));
        assertEquals("abc", result.buildScan.getBuildScanId());
    }

    @Test
    public void aRejectionIsReportedWithItsReasonAndKeepsTheSpool() throws IOException {
        answer(200, "application/vnd.gradle.scan-rejection+json", "{\"reason\":\"KEY_REJECTED\",\"message\":\"The key was revoked.\"}");
        File spool = spool();

        PublishResult result = publish(spool, AccessKeyLoader.load("localhost=abcdef", new File(tmp.getRoot(), "none")).getRegistry());

        assertNull(result.buildScan);
        assertEquals(Rejection.RejectionReason.KEY_REJECTED, result.failure.publishRejection.reason);
        assertTrue(log.toString(), log.contains("Failure: The Gradle Enterprise server (localhost) rejected the access key with prefix 'abc'."));
        assertTrue(log.toString(), log.contains("Failure: The key was revoked."));
        assertTrue(spool.exists());
    }

    @Test
    public void aRejectionWithAnUnknownReasonAndNoMessageNamesTheReason() throws IOException {
        answer(200, "application/vnd.gradle.scan-rejection+json", "{\"reason\":\"QUOTA_EXCEEDED\"}");

        publish(spool(), AccessKeyRegistry.EMPTY);

        assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("Failure: The build was rejected with an unexpected reason: QUOTA_EXCEEDED")));
    }

    @Test
    public void anErrorReplyIsShownAsTheRejectionMessage() throws IOException {
        answer(400, "text/vnd.gradle.scan-error", "The upload is not a build scan.");

        PublishResult result = publish(spool(), AccessKeyRegistry.EMPTY);

        assertEquals("The upload is not a build scan.", result.failure.publishRejection.message);
        assertNull(request.get("x-user-access-key"));
        assertTrue(log.toString(), log.contains("Failure: The upload is not a build scan."));
    }

    @Test
    public void aReplyOfAnotherContentTypeIsAnUnexpectedResponse() throws IOException {
        answer(503, "application/vnd.gradle.scan-ack+json; charset=utf-8", "{}");

        PublishResult result = publish(spool(), AccessKeyRegistry.EMPTY);

        assertEquals(503, result.failure.unexpectedResponse.getStatusCode());
        assertEquals("in-test", result.failure.unexpectedResponse.getServerType());
        assertTrue(log.toString(), log.contains("Response content type: application/vnd.gradle.scan-ack+json; charset=utf-8"));
    }

    @Test
    public void aNetworkErrorIsRetriedTwiceThenReported() throws IOException {
        server.stop(0);

        PublishResult result = publish(spool(), AccessKeyRegistry.EMPTY);

        assertTrue(result.failure.publishNetworkError instanceof java.net.ConnectException);
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.endsWith("(2 retries remaining)...")));
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.endsWith("(1 retry remaining)...")));
        assertTrue(log.toString(), log.contains("Failure: A network error occurred."));
    }

    private void answer(int status, String contentType, String reply) {
        this.status = status;
        this.contentType = contentType;
        this.reply = reply;
    }

    private File spool() throws IOException {
        File spool = tmp.newFile();
        Files.write(spool.toPath(), new byte[]{31, -117, 8, 0, 42});
        return spool;
    }

    private PublishResult publish(File spool, AccessKeyRegistry keys) {
        MutableServer mutableServer = new MutableServer();
        mutableServer.setServer("http://localhost:" + server.getAddress().getPort());
        BuildAgentToolVersion versions = BuildAgentToolVersion.forMaven(ToolVersionParser.parse("3.9.6"), BuildAgentVersion.parse("1.2.3"));
        BuildScanPublisher publisher = DefaultBuildScanPublisher.create("in/maven", keys, new RecordingLogger(), mutableServer.createConfig(), versions, t -> t);
        return publisher.publish(SpoolOutcome.ofEvents(new FileEventStream(spool, new NullLogger())));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private final class RecordingLogger implements BuildScanLogger {
        @Override
        public void info(String message) {
            log.add(message);
        }

        @Override
        public void info(LogStyle style, String message) {
            log.add(style + ": " + message);
        }

        @Override
        public void warn(String message) {
            log.add("warn: " + message);
        }

        @Override
        public void infoWithCause(String message, Throwable e) {
            log.add(message);
        }

        @Override
        public void debug(String message) {
        }

        @Override
        public void warnWithCause(String message, Throwable e) {
            log.add("warn: " + message);
        }

        @Override
        public void debugWithCause(String message, Throwable e) {
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
