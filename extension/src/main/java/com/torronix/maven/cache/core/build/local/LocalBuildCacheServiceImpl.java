package com.torronix.maven.cache.core.build.local;

import com.torronix.maven.cache.config.CleanupConfiguration;
import com.torronix.maven.cache.config.LocalConfiguration;
import com.torronix.maven.common.buildcache.spi.CleanupOperation;
import com.torronix.maven.common.buildcache.spi.CleanupResult;
import com.torronix.maven.events.EventDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.local.internal.DirectoryBuildCacheService;
import org.gradle.caching.local.internal.LocalBuildCacheService;

/**
 * The local build cache: entries are files in the configured directory. A load marks the entry as
 * used by its modification time; on close, when cleanup is enabled and due, entries not used
 * within the retention period are deleted.
 */
public class LocalBuildCacheServiceImpl implements LocalBuildCacheService {

    /**
     * Its modification time is the time of the last cleanup.
     */
    static final String CLEANUP_MARKER = "gc.properties";

    private final LocalConfiguration configuration;
    private final EventDispatcher eventDispatcher;
    private final LocalBuildCacheService delegate;

    public LocalBuildCacheServiceImpl(LocalConfiguration configuration, EventDispatcher eventDispatcher) {
        this.configuration = configuration;
        this.eventDispatcher = eventDispatcher;
        this.delegate = new DirectoryBuildCacheService(configuration.getDirectory());
    }

    @Override
    public void loadLocally(BuildCacheKey key, Consumer<? super File> reader) {
        delegate.loadLocally(key, file -> {
            file.setLastModified(System.currentTimeMillis());
            reader.accept(file);
        });
    }

    @Override
    public void storeLocally(BuildCacheKey key, File file) {
        delegate.storeLocally(key, file);
    }

    @Override
    public void withTempFile(BuildCacheKey key, Consumer<? super File> action) {
        delegate.withTempFile(key, action);
    }

    @Override
    public void close() {
        try {
            CleanupConfiguration cleanup = configuration.getCleanupConfiguration();
            if (cleanup.isEnabled() && isCleanupDue(cleanup.getInterval())) {
                eventDispatcher.execute(new CleanupOperation(), context -> context.set(new CleanupResult(cleanup(cleanup.getRetention()))));
            }
        } finally {
            delegate.close();
        }
    }

    private boolean isCleanupDue(Duration interval) {
        File marker = new File(configuration.getDirectory(), CLEANUP_MARKER);
        if (!marker.isFile()) {
            return true;
        }
        Instant lastCleanup = Instant.ofEpochMilli(marker.lastModified());
        return Duration.between(lastCleanup, Instant.now()).compareTo(interval) >= 0;
    }

    private int cleanup(Duration retention) {
        File directory = configuration.getDirectory();
        long cutoff = System.currentTimeMillis() - retention.toMillis();
        int deleted = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.getName().equals(CLEANUP_MARKER) && file.lastModified() < cutoff && file.delete()) {
                    deleted++;
                }
            }
        }
        touchMarker(new File(directory, CLEANUP_MARKER));
        return deleted;
    }

    private static void touchMarker(File marker) {
        try {
            marker.getParentFile().mkdirs();
            if (!marker.createNewFile()) {
                marker.setLastModified(System.currentTimeMillis());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
