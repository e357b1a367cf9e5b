/*
 * Adds event tracing to a local build cache service. For goal cache keys, loadLocally runs the
 * delegate's load inside a LOCAL LoadOperation event. It wraps the caller's reader so that it
 * records whether a file was delivered and how large it was, then sets a LoadResult. storeLocally
 * runs the delegate's store inside a LOCAL PublishOperation event and sets a PublishResult. Other
 * keys, close and withTempFile go straight to the delegate.
 */
package com.torronix.maven.cache.build;

import com.torronix.maven.caching.disabled.CacheKey;
import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.common.buildcache.spi.CacheType;
import com.torronix.maven.common.buildcache.spi.LoadOperation;
import com.torronix.maven.common.buildcache.spi.LoadResult;
import com.torronix.maven.common.buildcache.spi.PublishOperation;
import com.torronix.maven.common.buildcache.spi.PublishResult;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.local.internal.LocalBuildCacheService;

/**
 * Wraps the local cache so goal cache keys emit load and publish events. Other keys pass straight
 * through.
 */
class TracingLocalCacheService implements LocalBuildCacheService {

    private final LocalBuildCacheService delegate;
    private final EventDispatcher eventDispatcher;

    public TracingLocalCacheService(LocalBuildCacheService delegate, EventDispatcher eventDispatcher) {
        this.delegate = delegate;
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public void loadLocally(BuildCacheKey key, Consumer<? super File> reader) {
        if (key instanceof CacheKey) {
            CacheKey goalCacheKey = (CacheKey) key;
            // The atomics act as mutable holders written inside the reader lambda and read after
            // the delegate returns.
            AtomicBoolean loaded = new AtomicBoolean();
            // If the delegate never calls the reader, the event reports not loaded with a size of
            // -1.
            AtomicLong size = new AtomicLong(-1);
            // The hash bytes must be non-null, or NullPointerException is thrown before the
            // delegate is called.
            eventDispatcher.execute(
                new LoadOperation(
                    CacheType.LOCAL,
                    goalCacheKey.getGoalExecution(),
                    Objects.requireNonNull(goalCacheKey.getHashBytes())
                ),
                context -> {
                    delegate.loadLocally(key, file -> {
                        reader.accept(file);
                        // Marked loaded only after the reader returns without throwing.
                        loaded.set(true);
                        // The reported size is the cached file's length. A 1500-byte entry reports
                        // 1500.
                        size.set(file.length());
                    });
                    // Set only if both the delegate and the reader return normally; an exception
                    // leaves the context unset.
                    context.set(new LoadResult(loaded.get(), size.get()));
                }
            );
        } else {
            delegate.loadLocally(key, reader);
        }
    }

    @Override
    public void storeLocally(BuildCacheKey key, File file) {
        if (key instanceof CacheKey) {
            CacheKey goalCacheKey = (CacheKey) key;
            // The published size is the file's length before the delegate stores it. File.length()
            // gives 0 for a missing file.
            eventDispatcher.execute(
                new PublishOperation(
                    CacheType.LOCAL,
                    goalCacheKey.getGoalExecution(),
                    Objects.requireNonNull(goalCacheKey.getHashBytes()),
                    file.length()
                ),
                context -> {
                    delegate.storeLocally(key, file);
                    // Reports stored whenever the delegate returns without throwing.
                    context.set(new PublishResult(true));
                }
            );
        } else {
            delegate.storeLocally(key, file);
        }
    }

    @Override
    public void close() {
        // Closing emits no event.
        delegate.close();
    }

    /**
     * Not traced. Temp file handling is delegated directly.
     */
    @Override
    public void withTempFile(BuildCacheKey key, Consumer<? super File> action) {
        delegate.withTempFile(key, action);
    }
}
