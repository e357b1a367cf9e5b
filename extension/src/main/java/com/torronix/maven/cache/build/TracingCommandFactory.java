/*
 * Adds event tracing to the cache commands built by a delegate factory. For goal cache keys
 * (CacheKey), createLoad and createStore take the goal execution from the key and wrap the
 * delegate's command in an inner class. When the controller later runs a wrapped command, it
 * builds an event descriptor from the goal execution and the key's hash bytes. It then runs the
 * delegate's work through the EventDispatcher and sets a result on the event context. Loads emit
 * StoreOperation events with a StoreResult, and stores emit ArchiveOperation events with an
 * ArchiveInfo. The wrappers share no state beyond the outer dispatcher.
 */
package com.torronix.maven.cache.build;

import com.torronix.maven.caching.disabled.CacheKey;
import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.common.buildcache.spi.ArchiveInfo;
import com.torronix.maven.common.buildcache.spi.ArchiveOperation;
import com.torronix.maven.common.buildcache.spi.StoreOperation;
import com.torronix.maven.common.buildcache.spi.StoreResult;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.extension.internal.dep.com.google.common.io.CountingOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.command.BuildCacheCommandFactory;
import org.gradle.caching.internal.command.BuildCacheLoadListener;
import org.gradle.caching.internal.controller.BuildCacheLoadCommand;
import org.gradle.caching.internal.controller.BuildCacheStoreCommand;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;

/**
 * Decorates the command factory so commands for goal cache keys emit events. Keys of any other
 * type get the delegate's command unwrapped.
 */
class TracingCommandFactory implements BuildCacheCommandFactory {

    /**
     * Builds every real command, whether it is wrapped or not.
     */
    private final BuildCacheCommandFactory delegate;
    /**
     * Runs each wrapped command's work inside an event and receives the result the work sets on
     * the context.
     */
    private final EventDispatcher eventDispatcher;

    @Inject
    public TracingCommandFactory(BuildCacheCommandFactory delegate, EventDispatcher eventDispatcher) {
        this.delegate = delegate;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * The local state and load listener reach the delegate unchanged; only the returned command
     * differs.
     */
    @Override
    public BuildCacheLoadCommand<LoadMetadata> createLoad(BuildCacheKey cacheKey, CacheableEntity entity, Iterable<File> localState, BuildCacheLoadListener loadListener) {
        // Only a CacheKey carries the goal execution the event descriptor needs.
        if (cacheKey instanceof CacheKey) {
            // The goal execution is captured when the command is created, and the event is emitted
            // later, when the controller calls load.
            ExecutionContext goalExecution = ((CacheKey) cacheKey).getGoalExecution();
            return new TracingLoadCommand(goalExecution, delegate.createLoad(cacheKey, entity, localState, loadListener));
        } else {
            return delegate.createLoad(cacheKey, entity, localState, loadListener);
        }
    }

    @Override
    public BuildCacheStoreCommand createStore(BuildCacheKey cacheKey, CacheableEntity entity, Map<String, CurrentFileCollectionFingerprint> fingerprints, long executionTime) {
        // Same key test as createLoad, so store events are emitted only for goal cache keys.
        if (cacheKey instanceof CacheKey) {
            ExecutionContext goalExecution = ((CacheKey) cacheKey).getGoalExecution();
            return new TracingStoreCommand(goalExecution, delegate.createStore(cacheKey, entity, fingerprints, executionTime));
        } else {
            return delegate.createStore(cacheKey, entity, fingerprints, executionTime);
        }
    }

    /**
     * A non-static inner class, so it can use the outer factory's eventDispatcher.
     */
    private class TracingLoadCommand implements BuildCacheLoadCommand<LoadMetadata> {

        private final ExecutionContext goalExecution;
        private final BuildCacheLoadCommand<LoadMetadata> delegate;

        private TracingLoadCommand(ExecutionContext goalExecution, BuildCacheLoadCommand<LoadMetadata> delegate) {
            this.goalExecution = goalExecution;
            this.delegate = delegate;
        }

        @Override
        public BuildCacheKey getKey() {
            // load casts this key to CacheKey, which relies on the wrapper being created only
            // after createLoad saw a CacheKey.
            return delegate.getKey();
        }

        @Override
        public Result<LoadMetadata> load(InputStream input) {
            // Size is read before the delegate consumes the stream. FileChannel.size() does not
            // move the read position.
            long archiveSize = measureInputSize(input);
            // requireNonNull throws NullPointerException on null hash bytes before any event
            // starts and before the delegate reads the stream.
            StoreOperation descriptor = new StoreOperation(
                goalExecution,
                Objects.requireNonNull(((CacheKey) getKey()).getHashBytes()),
                archiveSize
            );

            // An IOException leaves the callback as UncheckedIOException. The result is set only
            // when the load completes.
            return eventDispatcher.run(descriptor, context -> {
                try {
                    // The delegate consumes the whole input, and its artifact entry count becomes
                    // the StoreResult.
                    Result<LoadMetadata> result = delegate.load(input);
                    // Reached only if the delegate's load returns, so a failed load leaves the
                    // context unset.
                    context.set(new StoreResult(result.getArtifactEntryCount()));
                    return result;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }

        /**
         * Only a FileInputStream gives its size cheaply. Any other stream, or a failed size query,
         * yields 0.
         */
        private long measureInputSize(InputStream input) {
            if (input instanceof FileInputStream) {
                try {
                    // The channel size is the file's full length, not what remains unread. A
                    // 2048-byte archive file reports 2048.
                    return ((FileInputStream) input).getChannel().size();
                } catch (IOException e) {
                    // ignore
                }
            }
            // Zero stands for an unknown size, for example when the input is an in-memory stream.
            return 0;
        }

    }

    /**
     * Mirrors TracingLoadCommand for stores, reporting the bytes written instead of an input size.
     */
    private class TracingStoreCommand implements BuildCacheStoreCommand {

        private final ExecutionContext goalExecution;
        private final BuildCacheStoreCommand delegate;

        private TracingStoreCommand(ExecutionContext goalExecution, BuildCacheStoreCommand delegate) {
            this.goalExecution = goalExecution;
            this.delegate = delegate;
        }

        @Override
        public BuildCacheKey getKey() {
            return delegate.getKey();
        }

        @Override
        public Result store(OutputStream output) {
            // Same key and mojo execution preconditions as the load command.
            ArchiveOperation descriptor = new ArchiveOperation(
                goalExecution,
                Objects.requireNonNull(((CacheKey) getKey()).getHashBytes())
            );

            // ArchiveOperation carries no size, because the size is only known after the write and
            // is reported through ArchiveInfo.
            return eventDispatcher.run(descriptor, context -> {
                // Counts bytes as the delegate writes them, so the reported size is what reached
                // the output. For example, 4096 written bytes give an ArchiveInfo size of 4096.
                CountingOutputStream countingOutputStream = new CountingOutputStream(output);
                try {
                    // The delegate writes to the counting stream, not directly to output, so every
                    // byte it writes is counted.
                    Result result = delegate.store(countingOutputStream);
                    context.set(new ArchiveInfo(countingOutputStream.getCount(), result.getArtifactEntryCount()));
                    return result;
                } catch (IOException e) {
                    // If the store fails, ArchiveInfo is never set and the failure leaves as
                    // UncheckedIOException.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
