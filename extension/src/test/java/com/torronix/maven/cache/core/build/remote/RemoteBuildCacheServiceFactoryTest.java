package com.torronix.maven.cache.core.build.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torronix.maven.cache.config.RemoteConfiguration;
import com.torronix.maven.core.cache.cacheability.Cacheability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteBuildCacheServiceFactoryTest {
    private static final String KEY = "0a1b2c3d4e5f";

    private final Map<String, byte[]> entries = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private URI root;

    @Before
    public void startServer() throws IOException {
        // Answers like the stand-in: PUT stores, GET serves or 404s, and a wrong Authorization is 401.
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cache/", exchange -> {
            String key = exchange.getRequestURI().getPath().substring("/cache/".length());
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + key);
            }
            byte[] body = new byte[0];
            int status;
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                entries.put(key, readAll(exchange.getRequestBody()));
                status = 201;
            } else if (entries.containsKey(key)) {
                body = entries.get(key);
                status = 200;
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        root = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/cache/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void entryIsPutAndGotAtTheKeyWithBasicCredentials() throws IOException {
        byte[] entry = "a packed entry".getBytes(StandardCharsets.UTF_8);
        try (BuildCacheService service = new RemoteBuildCacheServiceFactory().create(configuration("user", "secret"))) {
            ByteArrayOutputStream missed = new ByteArrayOutputStream();
            assertFalse(service.load(key(), input -> copy(input, missed)));

            service.store(key(), writer(entry));

            ByteArrayOutputStream loaded = new ByteArrayOutputStream();
            assertTrue(service.load(key(), input -> copy(input, loaded)));
            assertArrayEquals(entry, loaded.toByteArray());
            assertEquals(0, missed.size());
        }
        assertArrayEquals(entry, entries.get(KEY));
        assertEquals("[GET " + KEY + ", PUT " + KEY + ", GET " + KEY + "]", requests.toString());
    }

    @Test
    public void refusedRequestsFailWithBuildCacheException() throws IOException {
        try (BuildCacheService service = new RemoteBuildCacheServiceFactory().create(configuration("user", "wrong"))) {
            try {
                service.store(key(), writer(new byte[]{1}));
                fail();
            } catch (BuildCacheException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("401"));
            }
            try {
                service.load(key(), input -> fail());
                fail();
            } catch (BuildCacheException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("401"));
            }
        }
        assertTrue(entries.isEmpty());
    }

    private RemoteConfiguration configuration(String username, String password) {
        return new RemoteConfiguration(Cacheability.enabled(), true, false, root, username, password, false, null);
    }

    private static BuildCacheKey key() {
        return new BuildCacheKey() {
            @Override
            public String getHashCode() {
                return KEY;
            }

            @Override
            public String getDisplayName() {
                return KEY;
            }
        };
    }

    private static BuildCacheEntryWriter writer(byte[] entry) {
        return new BuildCacheEntryWriter() {
            @Override
            public void writeTo(OutputStream output) throws IOException {
                output.write(entry);
            }

            @Override
            public long getSize() {
                return entry.length;
            }
        };
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        output.write(readAll(input));
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = input.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
