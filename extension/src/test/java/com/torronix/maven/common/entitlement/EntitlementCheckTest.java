package com.torronix.maven.common.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.sun.net.httpserver.HttpServer;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.common.configuration.model.ServerConfiguration;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.building.SettingsProblem;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntitlementCheckTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private File storage;
    private ConnectivityService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        storage = tmp.newFolder("storage");
        System.setProperty("gradle.enterprise.storage.directory", storage.getPath());
        service = Guice.createInjector(new EntitlementModule()).getInstance(ConnectivityService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("gradle.enterprise.storage.directory");
    }

    private void answer(int status, String contentType, String body) {
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent")
                + " " + exchange.getRequestHeaders().getFirst("X-Gradle-Client-Descriptor"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private GradleEnterpriseServerConfiguration configuration(boolean offline) {
        ServerConfiguration serverConfig = new ServerConfiguration();
        serverConfig.url = URI.create("http://localhost:" + server.getAddress().getPort() + "/ge");
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setOffline(offline);
        return GradleEnterpriseServerConfiguration.from(serverConfig, request, new NoSettingsDecrypter());
    }

    @Test
    public void serverRefusalIsReportedWithItsReason() {
        answer(403, "text/vnd.gradle.client-not-accepted-reason; charset=utf-8", "This server does not license the Maven extension.");

        Result<EntitlementToken> result = service.getToken(configuration(false));

        assertFalse(result.hasValue());
        assertEquals("This server does not license the Maven extension.", result.getErrorMessage());
        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("/ge/entitlements/maven-extension gradle-enterprise-maven-extension/"));
        assertTrue(request, request.contains(" Gradle Enterprise Maven Extension/"));
        assertFalse(request, request.contains("${"));
    }

    @Test
    public void unsignedTokenIsRefusedAndNotCached() {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String jwt = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + encoder.encodeToString("{\"exp\":4102444800,\"roles\":[\"MAVEN_LOCAL_BUILD_CACHE\"]}".getBytes(StandardCharsets.UTF_8)) + ".";
        answer(200, "application/jwt", jwt);

        Result<EntitlementToken> result = service.getToken(configuration(false));

        assertFalse(result.hasValue());
        assertTrue(result.getErrorMessage(), result.getErrorMessage().contains("unexpected error"));
        assertFalse(new File(storage, "token-cache/tokens.properties").exists());
    }

    @Test
    public void offlineWithoutCachedTokenIsRefusedWithoutContactingTheServer() {
        answer(200, "application/jwt", "never.read.here");

        Result<EntitlementToken> result = service.getToken(configuration(true));

        assertFalse(result.hasValue());
        assertEquals("Gradle Enterprise features were not enabled due to the build running offline.", result.getErrorMessage());
        assertTrue(requests.isEmpty());
    }

    private static final class NoSettingsDecrypter implements SettingsDecrypter {
        @Override
        public SettingsDecryptionResult decrypt(org.apache.maven.settings.crypto.SettingsDecryptionRequest request) {
            return new SettingsDecryptionResult() {
                public Server getServer() { return null; }
                public List<Server> getServers() { return request.getServers(); }
                public Proxy getProxy() { return null; }
                public List<Proxy> getProxies() { return request.getProxies(); }
                public List<SettingsProblem> getProblems() { return Collections.emptyList(); }
            };
        }
    }
}
