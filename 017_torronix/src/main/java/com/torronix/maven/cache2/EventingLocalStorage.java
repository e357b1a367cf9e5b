/*
 * Wraps a local build cache service so that loads and stores of goal cache keys are reported as
 * LOCAL load and store events. Other keys, close and withFile go straight to the delegate. The
 * event results reflect what the delegate actually did: whether the reader was called, the loaded
 * file's size, and whether the store call returned.
 */
package com.torronix.maven.cache2;

import com.torronix.maven.cache.core.events.BuildCacheEventDispatcher;
import com.torronix.maven.cache.core.goal.GoalCacheKey;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheLoadDescriptor;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheLoadResult;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheLocation;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheStoreDescriptor;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheStoreResult;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.shared.caching.BuildCacheKey;
import org.shared.caching.local.internal.LocalBuildCacheService;

class EventingLocalStorage implements LocalBuildCacheService {

    private final LocalBuildCacheService delegate;
    private final BuildCacheEventDispatcher eventDispatcher;


    public EventingLocalStorage(LocalBuildCacheService delegate, BuildCacheEventDispatcher eventDispatcher) {
        this.delegate = delegate;
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public void load(BuildCacheKey key, Consumer<? super File> reader) {
        if (key instanceof GoalCacheKey) {
            GoalCacheKey goalCacheKey = (GoalCacheKey) key;
            // Both values are set only inside the delegate's callback. On a miss, where the
            // callback is never called, the result reports not loaded with size -1.
            AtomicBoolean loaded = new AtomicBoolean();
            AtomicLong size = new AtomicLong(-1);
            eventDispatcher.run(
                    new BuildCacheLoadDescriptor(BuildCacheLocation.LOCAL, goalCacheKey.getGoalExecution(), Objects.requireNonNull(goalCacheKey.getHash())),
                    context -> {
                        delegate.load(key, file -> {
                            // The caller's reader runs before the flags are set, so if it throws,
                            // loaded and size are left unset.
                            reader.accept(file);
                            loaded.set(true);
                            size.set(file.length());
                        });
                        context.setResult(new BuildCacheLoadResult(loaded.get(), size.get()));
                    }
            );
        } else {
            delegate.load(key, reader);
        }
    }

    @Override
    public void store(BuildCacheKey key, File file) {
        if (key instanceof GoalCacheKey) {
            GoalCacheKey goalCacheKey = (GoalCacheKey) key;
            eventDispatcher.run(
                    new BuildCacheStoreDescriptor(BuildCacheLocation.LOCAL, goalCacheKey.getGoalExecution(), Objects.requireNonNull(goalCacheKey.getHash()), file.length()),
                    context -> {
                        delegate.store(key, file);
                        context.setResult(new BuildCacheStoreResult(true));
                    }
            );
        } else {
            delegate.store(key, file);
        }
    }

    @Override
    public void close() {
        delegate.close();
    }
    
    @Override
    public void withFile(BuildCacheKey key, Consumer<? super File> action) {
        // Not reported as an event; it goes straight to the delegate.
        delegate.withFile(key, action);
    }
}
