package com.torronix.maven.cache.core.build.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.cache.config.CleanupConfiguration;
import com.torronix.maven.cache.config.LocalConfiguration;
import com.torronix.maven.common.buildcache.spi.CleanupResult;
import com.torronix.maven.common.buildcache.spi.OperationResult;
import com.torronix.maven.core.cache.cacheability.Cacheability;
import com.torronix.maven.events.EventDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.gradle.caching.BuildCacheKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalBuildCacheServiceImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Object> events = new ArrayList<>();
    private final EventDispatcher eventDispatcher = new EventDispatcher(Collections.singletonList(new AbstractEventSpy() {
        @Override
        public void onEvent(Object event) {
            events.add(event);
        }
    }));

    @Test
    public void storedEntryLoadsAndEntriesUnusedForTheRetentionAreCleanedUpOnClose() throws IOException {
        File directory = new File(tmp.getRoot(), "build-cache");
        LocalBuildCacheServiceImpl service = new LocalBuildCacheServiceImpl(configuration(directory), eventDispatcher);
        service.storeLocally(key("a1b2c3"), entry("old"));
        service.storeLocally(key("d4e5f6"), entry("used"));
        long longAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10);
        assertTrue(new File(directory, "a1b2c3").setLastModified(longAgo));
        assertTrue(new File(directory, "d4e5f6").setLastModified(longAgo));

        List<String> loaded = new ArrayList<>();
        service.loadLocally(key("d4e5f6"), file -> loaded.add(read(file)));
        service.loadLocally(key("0789ab"), file -> loaded.add(read(file)));
        service.close();

        assertEquals(Collections.singletonList("used"), loaded);
        assertFalse(new File(directory, "a1b2c3").exists());
        assertTrue(new File(directory, "d4e5f6").exists());
        OperationResult<?, ?> result = (OperationResult<?, ?>) events.get(1);
        assertEquals(1, ((CleanupResult) result.getResult()).getDeletedFiles());
    }

    @Test
    public void noCleanupBeforeTheIntervalHasPassed() throws IOException {
        File directory = new File(tmp.getRoot(), "build-cache");
        new LocalBuildCacheServiceImpl(configuration(directory), eventDispatcher).close();
        events.clear();

        LocalBuildCacheServiceImpl service = new LocalBuildCacheServiceImpl(configuration(directory), eventDispatcher);
        service.storeLocally(key("a1b2c3"), entry("old"));
        assertTrue(new File(directory, "a1b2c3").setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)));
        service.close();

        assertTrue(new File(directory, "a1b2c3").exists());
        assertTrue(events.isEmpty());
    }

    private static LocalConfiguration configuration(File directory) {
        return new LocalConfiguration(Cacheability.enabled(), directory, new CleanupConfiguration(true, Duration.ofDays(1), Duration.ofDays(7)));
    }

    private File entry(String content) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static BuildCacheKey key(String hash) {
        return new BuildCacheKey() {
            @Override
            public String getHashCode() {
                return hash;
            }

            @Override
            public String getDisplayName() {
                return hash;
            }
        };
    }
}
