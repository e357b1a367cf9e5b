/*
 * Decorates a command factory so that load and store commands for goal cache keys report unpack
 * and pack events through the event dispatcher, while other key types get the delegate's commands
 * unchanged. Each wrapper keeps the goal execution taken from the key and runs the delegate's work
 * inside eventDispatcher.call. It records a result on the context before returning the delegate's
 * own result. An IOException from the delegate is rethrown as UncheckedIOException inside the
 * dispatcher callback.
 */
package com.torronix.maven.cache2;

import com.torronix.maven.cache.core.events.BuildCacheEventDispatcher;
import com.torronix.maven.cache.core.goal.GoalCacheKey;
import com.torronix.maven.common.goal.GoalExecution;
import com.torronix.maven.common.operation.buildcache.event.BuildCachePackDescriptor;
import com.torronix.maven.common.operation.buildcache.event.BuildCachePackResult;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheUnpackDescriptor;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheUnpackResult;
import com.torronix.maven.extension.internal.dep.com.google.common.io.CountingOutputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.shared.caching.BuildCacheKey;
import org.shared.caching.internal.CacheableEntity;
import org.shared.caching.internal.commands.BuildCacheCommandFactory;
import org.shared.caching.internal.controller.LoadCommand;
import org.shared.caching.internal.controller.StoreCommand;
import org.shared.util.fingerprint.FileCollectionFingerprint;

class EventingCommands implements BuildCacheCommandFactory {
    /**
     * The inner classes declare their own delegate field, so inside them delegate means the
     * wrapped command, not this factory.
     */
    private final BuildCacheCommandFactory delegate;
    private final BuildCacheEventDispatcher eventDispatcher;

    @Inject
    public EventingCommands(BuildCacheCommandFactory delegate, BuildCacheEventDispatcher eventDispatcher) {
        this.delegate = delegate;
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public LoadCommand<BuildCacheCommandFactory.LoadMetadata> createLoad(BuildCacheKey cacheKey, CacheableEntity entity) {
        // Only goal cache keys carry the goal execution needed for the events
        if (cacheKey instanceof GoalCacheKey) {
            GoalExecution goalExecution = ((GoalCacheKey) cacheKey).getGoalExecution();
            return new EventingLoad(goalExecution, delegate.createLoad(cacheKey, entity));
        } else {
            return delegate.createLoad(cacheKey, entity);
        }
    }

    @Override
    public StoreCommand createStore(BuildCacheKey cacheKey, CacheableEntity entity, Map<String, FileCollectionFingerprint> fingerprints, long executionTime) {
        if (cacheKey instanceof GoalCacheKey) {
            GoalExecution goalExecution = ((GoalCacheKey) cacheKey).getGoalExecution();
            // A wrapper is built only for goal keys, and EventingStore.store relies on this when
            // it casts getKey back to GoalCacheKey.
            return new EventingStore(goalExecution, delegate.createStore(cacheKey, entity, fingerprints, executionTime));
        } else {
            return delegate.createStore(cacheKey, entity, fingerprints, executionTime);
        }
    }

    /**
     * Wraps a goal-key load command. The cast in load assumes the delegate reports the
     * GoalCacheKey it was created with.
     */
    private class EventingLoad implements LoadCommand<BuildCacheCommandFactory.LoadMetadata> {
        private final GoalExecution goalExecution;
        private final LoadCommand<BuildCacheCommandFactory.LoadMetadata> delegate;

        private EventingLoad(GoalExecution goalExecution, LoadCommand<BuildCacheCommandFactory.LoadMetadata> delegate) {
            this.goalExecution = goalExecution;
            this.delegate = delegate;
        }

        @Override
        public BuildCacheKey getKey() {
            return delegate.getKey();
        }

        @Override
        public LoadCommand.Result<BuildCacheCommandFactory.LoadMetadata> load(InputStream inputStream) {
            // The size is read before the delegate consumes the stream, and 0 means unknown.
            long archiveSize = sizeOf(inputStream);
            // A null hash fails with NullPointerException before any event starts.
            BuildCacheUnpackDescriptor descriptor = new BuildCacheUnpackDescriptor(goalExecution, Objects.requireNonNull(((GoalCacheKey) getKey()).getHash()), archiveSize);
            // The delegate's result is returned as it is, and the event result records only its
            // metadata.
            return eventDispatcher.call(descriptor, context -> {
                try {
                    LoadCommand.Result<BuildCacheCommandFactory.LoadMetadata> result = delegate.load(inputStream);
                    context.setResult(new BuildCacheUnpackResult(result.getMetadata()));
                    return result;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }

        // The archive size is only known for file streams; anything else reports 0
        private long sizeOf(InputStream inputStream) {
            // getChannel().size() gives the file's total length whatever the read position is; an
            // error there is reported as 0, the same as for a non-file stream.
            if (inputStream instanceof FileInputStream) {
                try {
                    return ((FileInputStream) inputStream).getChannel().size();
                } catch (IOException e) {
                    return 0;
                }
            }

            return 0;
        }
    }

    /**
     * Wraps a goal-key store command and reports how many bytes the delegate wrote together with
     * its entry count.
     */
    private class EventingStore implements StoreCommand {

        private final GoalExecution goalExecution;
        private final StoreCommand delegate;

        private EventingStore(GoalExecution goalExecution, StoreCommand delegate) {
            this.goalExecution = goalExecution;
            this.delegate = delegate;
        }

        @Override
        public BuildCacheKey getKey() {
            return delegate.getKey();
        }

        @Override
        public StoreCommand.Result store(OutputStream outputStream) {
            // A null hash fails with NullPointerException before the pack event starts.
            BuildCachePackDescriptor descriptor = new BuildCachePackDescriptor(goalExecution, Objects.requireNonNull(((GoalCacheKey) getKey()).getHash()));
            return eventDispatcher.call(descriptor, context -> {
                // Counts every byte the delegate writes, so a 2048-byte entry is reported as size
                // 2048 in the pack result.
                CountingOutputStream countingOutputStream = new CountingOutputStream(outputStream);
                try {
                    StoreCommand.Result result = delegate.store(countingOutputStream);
                    context.setResult(new BuildCachePackResult(countingOutputStream.getCount(), result.getEntryCount()));
                    return result;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

}
