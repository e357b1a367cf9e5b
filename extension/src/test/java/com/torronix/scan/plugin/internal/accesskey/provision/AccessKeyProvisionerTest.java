package com.torronix.scan.plugin.internal.accesskey.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torronix.scan.plugin.internal.FeedbackReporter;
import com.torronix.scan.plugin.internal.env.system.PublicHostnameHolder;
import com.torronix.scan.plugin.internal.env.system.SystemInfo;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.version.BuildAgentVersion;
import com.torronix.scan.version.ToolVersionParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Provisioning through AccessKeyProvisioner and KeyProvisioner against a tiny in-test server that answers init and
 * fetch as the server does.
 */
public class AccessKeyProvisionerTest {

    private static final String NO_BROWSER = "com.torronix.enterprise.agent.auth.provision.disable-confirm-link-open";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private volatile String fetchReply;

    @Before
    public void startServer() throws IOException {
        System.setProperty(NO_BROWSER, "true");
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
            boolean init = exchange.getRequestURI().getPath().startsWith("/provision-access-key/init/");
            byte[] body = (init ? "{\"confirm\":\"confirm/1\",\"fetch\":\"fetch/1\"}" : fetchReply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", init ? "application/vnd.gradle.key-provision-init+json" : "application/vnd.gradle.key-provision-fetch+json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(NO_BROWSER);
    }

    @Test
    public void theFetchedKeyIsSavedFirstInTheKeysFile() throws IOException {
        File keys = new File(tmp.getRoot(), "storage/keys.properties");
        keys.getParentFile().mkdirs();
        Files.write(keys.toPath(), "other=k1\nlocalhost=old\n".getBytes(StandardCharsets.UTF_8));
        fetchReply = "{\"key\":\"new-key\",\"message\":\"Welcome.\"}";

        provisioner(keys).provision();

        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).matches("POST /provision-access-key/init/Maven/3\\.9\\.6/[^/]+"));
        assertEquals("POST /fetch/1", requests.get(1));
        List<String> lines = Files.readAllLines(keys.toPath());
        assertEquals("localhost=new-key", lines.get(lines.size() - 2));
        assertEquals("other=k1", lines.get(lines.size() - 1));
        assertTrue(feedback.toString(), feedback.contains("Access key successfully provisioned.") && feedback.contains("Welcome."));
    }

    @Test
    public void aFetchWithoutAKeyFailsWithTheServersMessage() {
        fetchReply = "{\"message\":\"Request timed out.\"}";
        File keys = new File(tmp.getRoot(), "keys.properties");
        try {
            provisioner(keys).provision();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Request timed out.", e.getMessage());
        }
        assertTrue(!keys.exists());
    }

    private AccessKeyProvisioner provisioner(File keys) {
        MutableServer mutableServer = new MutableServer();
        mutableServer.setServer("http://localhost:" + server.getAddress().getPort());
        BuildAgentToolVersion versions = BuildAgentToolVersion.forMaven(ToolVersionParser.parse("3.9.6"), BuildAgentVersion.parse("1.2.3"));
        return new AccessKeyProvisioner(new FeedbackReporter() {
            @Override
            public void info(String message) {
                feedback.add(message);
            }

            @Override
            public void lifecycle(String message) {
                feedback.add(message);
            }

            @Override
            public void warn(String message) {
                feedback.add(message);
            }

            @Override
            public void error(String message, Exception e) {
                feedback.add(message);
            }
        }, mutableServer, versions, keys, SystemInfo.current(), PublicHostnameHolder.create());
    }
}
