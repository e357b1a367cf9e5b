/*
 * Supplies the build's MavenBuildCache and manages its lifetime through Maven lifecycle callbacks.
 * Every consumer receives the same delegating cache, which starts out pointing at a placeholder
 * that reports the cache as unavailable and rejects loads and stores. sessionInitialized reads the
 * configuration inside a build operation and builds a Gradle DefaultBuildCacheController from an
 * optional local directory cache and an optional remote service. It then swaps the real cache into
 * the delegate, and buildFinished closes whichever cache is current. Because the swap happens
 * behind one shared object, code that obtained the cache before the session started sees the real
 * cache afterwards.
 */
package com.torronix.maven.cache.extension.controller;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.torronix.develocity.agent.maven.lifecycle.spi.MavenLifecycleListener;
import com.torronix.maven.cache.extension.config.BuildCacheConfiguration;
import com.torronix.maven.cache.extension.config.BuildCacheConfigurationFactory;
import com.torronix.maven.cache.extension.config.LocalBuildCacheConfiguration;
import com.torronix.maven.cache.extension.controller.operation.BuildCacheConfigurationResult;
import com.torronix.maven.cache.extension.controller.remote.RemoteBuildCacheServiceFactory;
import com.torronix.maven.cache.extension.status.BuildCacheStatus;
import com.torronix.maven.common.configuration.StorageDirectoryAccessor;
import com.torronix.maven.common.buildcache.operation.BuildCacheOperation;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenSession;
import org.gradle.cache.CacheBuilder;
import org.gradle.cache.FileLockManager;
import org.gradle.cache.internal.DefaultCacheBuilder;
import org.gradle.cache.internal.DefaultCacheCleanupStrategyFactory;
import org.gradle.cache.internal.DefaultCacheFactory;
import org.gradle.cache.internal.DefaultFileLockManager;
import org.gradle.cache.internal.LeastRecentlyUsedCacheCleanup;
import org.gradle.cache.internal.SingleDepthFilesFinder;
import org.gradle.cache.internal.locklistener.FileLockContentionHandler;
import org.gradle.cache.internal.locklistener.RejectingFileLockContentionHandler;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.controller.BuildCacheController;
import org.gradle.caching.internal.controller.DefaultBuildCacheController;
import org.gradle.caching.internal.controller.NoOpBuildCacheController;
import org.gradle.caching.internal.controller.service.BuildCacheLoadResult;
import org.gradle.caching.internal.controller.service.BuildCacheServicesConfiguration;
import org.gradle.caching.internal.origin.OriginMetadataFactory;
import org.gradle.caching.internal.packaging.BuildCacheEntryPacker;
import org.gradle.caching.local.internal.DirectoryBuildCacheService;
import org.gradle.caching.local.internal.LocalBuildCacheService;
import org.gradle.caching.local.internal.TemporaryFileFactory;
import org.gradle.internal.concurrent.BlockingNotifier;
import org.gradle.internal.concurrent.DefaultExecutorFactory;
import org.gradle.internal.file.impl.SingleDepthFileAccessTracker;
import org.gradle.internal.file.nio.ModificationTimeFileAccessTimeJournal;
import org.gradle.internal.operations.BuildOperationContext;
import org.gradle.internal.operations.BuildOperationDescriptor;
import org.gradle.internal.operations.BuildOperationProgressEventEmitter;
import org.gradle.internal.operations.BuildOperationRunner;
import org.gradle.internal.operations.CallableBuildOperation;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.time.TimestampSuppliers;

@BuildScoped
public class BuildCacheProvider implements Provider<MavenBuildCache>, MavenLifecycleListener {
    /**
     * Read with Boolean.getBoolean, so only the value "true", in any case, counts as set;
     * createBuildCacheController passes the inverted result.
     */
    public static final String REMOTE_CONTINUE_ON_ERROR_PROPERTY = "org.gradle.unsafe.build-cache.remote-continue-on-error";
    /**
     * Static, so every provider instance and every local cache it opens share one executor
     * factory.
     */
    private static final DefaultExecutorFactory EXECUTOR_FACTORY = new DefaultExecutorFactory();
    private final BuildCacheConfigurationFactory configFactory;
    private final BuildOperationRunner operationRunner;
    private final BuildOperationProgressEventEmitter eventEmitter;
    private final BuildCacheEntryPacker cacheEntryPacker;
    private final OriginMetadataFactory originMetadataFactory;
    private final RemoteBuildCacheServiceFactory remoteServiceFactory;
    private final Interner<String> stringInterner;
    private final StorageDirectoryAccessor storageDirectoryProvider;
    /**
     * One rejecting handler is shared by every lock manager this provider creates.
     */
    private final FileLockContentionHandler lockContentionHandler = new RejectingFileLockContentionHandler();
    /**
     * Starts with the placeholder so get works before any session exists; later only its delegate
     * changes, never this field.
     */
    private final DelegatingMavenBuildCache delegateCache = new DelegatingMavenBuildCache(new UninitializedMavenBuildCache());


    @Inject
    public BuildCacheProvider(
        BuildCacheConfigurationFactory configurationFactory,
        BuildOperationRunner buildOperationRunner,
        BuildOperationProgressEventEmitter buildOperationProgressEventEmitter,
        BuildCacheEntryPacker buildCacheEntryPacker,
        RemoteBuildCacheServiceFactory remoteBuildCacheServiceFactory,
        OriginMetadataFactory originMetadataFactory,
        Interner<String> stringInterner,
        StorageDirectoryAccessor storageDirectoryProvider
    ) {
        this.configFactory = configurationFactory;
        this.operationRunner = buildOperationRunner;
        this.eventEmitter = buildOperationProgressEventEmitter;
        this.cacheEntryPacker = buildCacheEntryPacker;
        this.remoteServiceFactory = remoteBuildCacheServiceFactory;
        this.originMetadataFactory = originMetadataFactory;
        this.stringInterner = stringInterner;
        this.storageDirectoryProvider = storageDirectoryProvider;
    }

    @Override
    public void sessionInitialized(@Nullable MavenSession session, boolean lateJoining) {
        // A late-joining callback or a null session leaves the current delegate unchanged. Until a
        // qualifying session arrives, the placeholder stays in place, and load or store throw
        // UnsupportedOperationException.
        if (!lateJoining && session != null) {
            delegateCache.setDelegate(createMavenBuildCache(session));
        }
    }

    @Override
    public void buildFinished() {
        try {
            // Closes the current delegate; with only the placeholder installed this does nothing.
            // An IOException is rethrown unchecked because this listener method declares no
            // checked exceptions.
            delegateCache.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public MavenBuildCache getBuildCache() {
        // Always the same delegating instance, whatever cache it currently points at.
        return Objects.requireNonNull(delegateCache);
    }

    @Override
    public MavenBuildCache get() {
        return getBuildCache();
    }

    private MavenBuildCache createMavenBuildCache(MavenSession session) {
        // The configuration is read inside a build operation named "Read build cache
        // configuration". Its summary is recorded as the operation result before the configuration
        // is returned.
        BuildCacheConfiguration buildCacheConfiguration = operationRunner.call(new CallableBuildOperation<BuildCacheConfiguration>() {
            @Override
            public BuildCacheConfiguration call(BuildOperationContext context) {
                BuildCacheConfiguration buildCacheConfiguration = configFactory.create(session);
                context.setResult(BuildCacheConfigurationResult.from(buildCacheConfiguration));
                return buildCacheConfiguration;
            }
            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName("Read build cache configuration").details(BuildCacheOperation.parameters);
            }
        });
        BuildCacheController buildCacheController = createBuildCacheController(buildCacheConfiguration, session);
        return new DefaultMavenBuildCache(buildCacheConfiguration, buildCacheController);
    }

    private BuildCacheController createBuildCacheController(BuildCacheConfiguration configuration, MavenSession session) {
        // When the cache is disabled as a whole, neither service is created, so no cache directory
        // and no temporary folder are made.
        if (!configuration.getEnablement().isEnabled()) {
            return NoOpBuildCacheController.INSTANCE;
        }

        // Null when the local cache is disabled; the remote service below is null in the same way.
        LocalBuildCacheService localCache = createLocalBuildCacheService(configuration.getLocal());

        boolean pushToLocal = configuration.getLocal().isPush();
        BuildCacheService remote = createRemoteBuildCacheService(configuration);
        boolean pushToRemote = configuration.getRemote().isPush();
        BuildCacheServicesConfiguration servicesConfig = new BuildCacheServicesConfiguration(":", localCache, pushToLocal, remote, pushToRemote);

        // Example: with the continue-on-error property set to true the flag passed here is false;
        // with it unset or set to anything else it is true. The show-errors flag comes from the
        // Maven request.
        return new DefaultBuildCacheController(
            BlockingNotifier.NO_NOTIFICATION,
            servicesConfig,
            operationRunner,
            eventEmitter,
            createTemporaryFileFactory(),
            session.getRequest().isShowErrors(),
            // inverted value of the system property REMOTE_CONTINUE_ON_ERROR_PROPERTY
            !Boolean.getBoolean(REMOTE_CONTINUE_ON_ERROR_PROPERTY),
            cacheEntryPacker,
            originMetadataFactory,
            stringInterner
        );
    }

    /**
     * Creates the build-cache-tmp folder in the storage directory once, when the controller is
     * built, and returns a factory that makes each temporary file there. Failing to create the
     * folder or a file surfaces as UncheckedIOException.
     */
    private TemporaryFileFactory createTemporaryFileFactory() {
        try {
            Path tmpPath = storageDirectoryProvider.getStorageDirectory().get().resolve("build-cache-tmp");
            FileUtils.forceMkdir(tmpPath.toFile());
            return (prefix, suffix) -> {
                try {
                    return Files.createTempFile(tmpPath, prefix, suffix).toFile();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    private LocalBuildCacheService createLocalBuildCacheService(LocalBuildCacheConfiguration localConfig) {
        if (!localConfig.getEnablement().isEnabled()) {
            return null;
        }

        // Resolves to the v2 subfolder of the configured directory, created if absent.
        File cacheDir = getLocalCacheDirectory(localConfig);
        ModificationTimeFileAccessTimeJournal fileAccessTimeJournal = new ModificationTimeFileAccessTimeJournal();
        // The same journal is passed to the cleanup below, so the access times recorded through
        // this tracker decide which entries count as least recently used.
        SingleDepthFileAccessTracker fileAccessTracker = new SingleDepthFileAccessTracker(fileAccessTimeJournal, cacheDir, 1);

        // Each local cache gets a new lock manager, built with this JVM's process id and the
        // shared rejecting contention handler.
        FileLockManager lockManager = createFileLockManager(lockContentionHandler);
        DefaultCacheFactory cacheFactory = new DefaultCacheFactory(lockManager, EXECUTOR_FACTORY);
        // Opens with Gradle's OnDemandEagerRelease lock mode.
        CacheBuilder cacheBuilder = new DefaultCacheBuilder(cacheFactory, cacheDir)
            .withDisplayName("Build cache")
            .withInitialLockMode(FileLockManager.LockMode.OnDemandEagerRelease);

        if (localConfig.getCleanup().isEnabled()) {
            // The supplier computes its cutoff each time cleanup runs. With a retention of 7 days,
            // 604800000 ms, a run at time T treats entries whose recorded access time is earlier
            // than T minus 604800000 as expired.
            long retentionMillis = localConfig.getCleanup().getRetention().toMillis();
            Supplier<Long> timestampSupplier = () -> System.currentTimeMillis() - retentionMillis;
            LeastRecentlyUsedCacheCleanup cacheCleanup = new LeastRecentlyUsedCacheCleanup(
                new SingleDepthFilesFinder(1),
                fileAccessTimeJournal,
                timestampSupplier);
            DefaultCacheCleanupStrategyFactory cleanupStrategyFactory = new DefaultCacheCleanupStrategyFactory(operationRunner);

            // cleanup is due when it never ran or the last run is at least one interval ago
            cacheBuilder.withCleanupStrategy(cleanupStrategyFactory.create(cacheCleanup, () -> instant -> {
                if (instant == null) {
                    return true;
                } else {
                    // With a one-day interval, a last run 25 hours ago gives 25h >= 24h and
                    // cleanup is due; 23 hours ago it is not. The interval is read from the
                    // configuration on every check.
                    return Duration.between(instant, Instant.now()).compareTo(localConfig.getCleanup().getInterval()) >= 0;
                }
            }));
        }

        // Opening the builder creates the locked cache over cacheDir, applying the lock mode and
        // any cleanup strategy set above.
        return new DirectoryBuildCacheService(cacheBuilder.open(), fileAccessTracker, ".failed");
    }

    private static File getLocalCacheDirectory(LocalBuildCacheConfiguration localConfig) {
        File cacheDir;
        try {
            String cacheLayout = "v2";
            // Canonical form resolves links and relative parts. forceMkdir creates missing parents
            // and throws an IOException, rethrown here unchecked, if a file already occupies the
            // path.
            cacheDir = localConfig.getDirectory().get().toPath().resolve(cacheLayout).toFile().getCanonicalFile();
            FileUtils.forceMkdir(cacheDir);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return cacheDir;
    }

    @Nullable
    private BuildCacheService createRemoteBuildCacheService(BuildCacheConfiguration configuration) {
        if (configuration.getRemote().getEnablement().isEnabled()) {
            // The remote service is built from both the remote settings and the server settings.
            return remoteServiceFactory.create(configuration.getRemote(), configuration.getServer());
        }
        return null;
    }

    /**
     * Placeholder installed until a session initialises the cache: status reports unavailable,
     * configuration is null, load and store throw, and close does nothing.
     */
    private static final class UninitializedMavenBuildCache implements MavenBuildCache {
        private static final String NOT_INITIALIZED_MESSAGE = "the build cache was not yet initialized.";
        @Override
        public BuildCacheStatus getStatus() {
            return BuildCacheStatus.unavailable(NOT_INITIALIZED_MESSAGE);
        }
        @Override
        public BuildCacheConfiguration getConfiguration() {
            return null;
        }
        @Override
        public Optional<BuildCacheLoadResult> load(BuildCacheKey key, CacheableEntity entity) {
            throw new UnsupportedOperationException(NOT_INITIALIZED_MESSAGE);
        }
        @Override
        public void store(BuildCacheKey cacheKey, CacheableEntity entity, Map<String, FileSystemSnapshot> snapshots, long executionTime) {
            throw new UnsupportedOperationException(NOT_INITIALIZED_MESSAGE);
        }
        @Override
        public void close() {
        }
    }

    /**
     * Forwards every call to whichever cache was set last; the AtomicReference makes a swap made
     * on one thread visible to others.
     */
    private static final class DelegatingMavenBuildCache implements MavenBuildCache {
        private final AtomicReference<MavenBuildCache> delegate;

        private DelegatingMavenBuildCache(MavenBuildCache initialMavenBuildCache) {
            this.delegate = new AtomicReference<>(initialMavenBuildCache);
        }

        private void setDelegate(MavenBuildCache mavenBuildCache) {
            delegate.set(mavenBuildCache);
        }

        @Override
        public BuildCacheStatus getStatus() {
            return delegate.get().getStatus();
        }

        @Override
        public BuildCacheConfiguration getConfiguration() {
            return delegate.get().getConfiguration();
        }

        @Override
        public Optional<BuildCacheLoadResult> load(BuildCacheKey key, CacheableEntity entity) {
            return delegate.get().load(key, entity);
        }

        @Override
        public void store(BuildCacheKey cacheKey, CacheableEntity entity, Map<String, FileSystemSnapshot> snapshots, long executionTime) {
            delegate.get().store(cacheKey, entity, snapshots, executionTime);
        }

        @Override
        public void close() throws IOException {
            // Closes only the current delegate; the reference itself is left as it is.
            delegate.get().close();
        }
    }

    private static FileLockManager createFileLockManager(FileLockContentionHandler fileLockContentionHandler) {
        // The runtime MXBean name commonly has the form pid@host, so the part before "@" is taken
        // as the process id; for 12345@buildhost that gives 12345. The lambda runs only when the
        // metadata provider calls it.
        return new DefaultFileLockManager(new MavenProcessMetaDataProvider(() -> ManagementFactory.getRuntimeMXBean().getName().split("@")[0]), fileLockContentionHandler);
    }
}
