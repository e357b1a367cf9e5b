package com.torronix.maven.cache.core.build.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torronix.maven.cache.config.RemoteConfiguration;
import com.torronix.maven.core.cache.cacheability.Cacheability;
import com.torronix.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteBuildCacheServiceFactoryTest {
    private static final String KEY = "0a1b2c3d4e5f";

    private static Path stored;
    private static URI root;

    @BeforeClass
    public static void startStandIn() throws IOException {
        // The stand-in server of stubs/, checking basic credentials; it runs until the test JVM ends.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path dir = Files.createTempDirectory("stand-in");
        StandInServer.main(new String[]{"--port", String.valueOf(port), "--dir", dir.toString(), "--cache-user", "user", "--cache-password", "secret"});
        stored = dir.resolve("cache").resolve(KEY);
        root = URI.create("http://127.0.0.1:" + port + "/cache/");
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
        assertArrayEquals(entry, Files.readAllBytes(stored));
    }

    @Test
    public void refusedRequestsFailWithBuildCacheException() throws IOException {
        Files.deleteIfExists(stored);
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
        assertFalse(Files.exists(stored));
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
