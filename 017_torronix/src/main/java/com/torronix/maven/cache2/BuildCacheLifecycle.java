/*
 * Creates one BuildCache for each Maven session and serves it as a Provider. afterSessionStart
 * reads the session's configuration, chooses a controller, publishes the configuration summary and
 * wraps them in a DefaultBuildCache. afterSessionEnd closes that cache and discards it. The cache
 * lives in a mutable field, so get and getBuildCache work only between those two callbacks and
 * throw IllegalStateException outside them. When caching is disabled the controller is a no-op;
 * otherwise the local and remote services are each built only if enabled, and a disabled one is
 * handed on as null.
 */
package com.torronix.maven.cache2;

import com.torronix.maven.cache.core.buildcache.local.LocalDirectoryBuildCache;
import com.torronix.maven.cache.core.buildcache.remote.RemoteBuildCacheServiceFactory;
import com.torronix.maven.cache.core.config.BuildCacheConfiguration;
import com.torronix.maven.cache.core.config.LocalBuildCacheConfiguration;
import com.torronix.maven.cache.MavenBuildCacheConfigurer;
import com.torronix.maven.cache.core.config.RemoteBuildCacheConfiguration;
import com.torronix.maven.cache.core.events.BuildCacheEventDispatcher;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.shared.caching.BuildCacheService;
import org.shared.caching.internal.commands.BuildCacheCommandFactory;
import org.shared.caching.internal.controller.BuildCacheController;
import org.shared.caching.internal.controller.DefaultBuildCacheController;
import org.shared.caching.internal.controller.NoOpBuildCacheController;
import org.shared.caching.internal.controller.service.BuildCacheServiceHandleFactory;
import org.shared.caching.internal.controller.service.BuildCacheServicesConfiguration;
import org.shared.caching.local.internal.LocalBuildCacheService;

@Singleton
class BuildCacheLifecycle extends AbstractMavenLifecycleParticipant implements Provider<BuildCache> {

    private final MavenBuildCacheConfigurer configurationFactory;
    private final BuildCacheEventDispatcher eventDispatcher;
    private final Provider<BuildCacheCommandFactory> commandsProvider;
    private final BuildCacheServiceHandleFactory serviceHandleFactory;
    private final RemoteBuildCacheServiceFactory remoteBuildCacheServiceFactory;
    private final StorageDirectoryProvider storageDirectoryProvider;
    /**
     * Assigned at session start and reset to null at session end; it is null outside that window.
     */
    private BuildCache buildCache;

    @Inject
    public BuildCacheLifecycle(
            MavenBuildCacheConfigurer configurationFactory, Provider<BuildCacheCommandFactory> commandsProvider,
            BuildCacheEventDispatcher eventDispatcher, RemoteBuildCacheServiceFactory remoteBuildCacheServiceFactory,
            StorageDirectoryProvider storageDirectoryProvider,
            BuildCacheServiceHandleFactory serviceHandleFactory
    ) {
        this.configurationFactory = configurationFactory;
        this.eventDispatcher = eventDispatcher;
        this.commandsProvider = commandsProvider;
        this.serviceHandleFactory = serviceHandleFactory;
        this.remoteBuildCacheServiceFactory = remoteBuildCacheServiceFactory;
        this.storageDirectoryProvider = storageDirectoryProvider;
    }

    @Override
    public void afterSessionStart(MavenSession session) {
        buildCache = createBuildCache(session);
    }

    public BuildCache getBuildCache() {
        if (buildCache == null) {
            throw new IllegalStateException("The cache has not been initialized yet.");
        }
        return buildCache;
    }

    @Override
    public void afterSessionEnd(MavenSession session) {
        // Assumes afterSessionStart ran for this session. Nulling the field afterwards makes later
        // get calls fail rather than return a closed cache.
        buildCache.close();
        buildCache = null;
    }

    private BuildCache createBuildCache(MavenSession session) {
        BuildCacheConfiguration configuration = configurationFactory.buildConfiguration(session);
        BuildCacheController controller = createController(configuration, session);
        // The summary is published before the cache is returned, whether or not caching is
        // enabled.
        eventDispatcher.publish(configuration.getSummary());
        return new DefaultBuildCache(configuration.getCacheability(), commandsProvider.get(), controller);
    }

    private BuildCacheController createController(BuildCacheConfiguration configuration, MavenSession session) {
        // When caching is disabled, this returns early and neither a local nor a remote service is
        // created.
        if (!configuration.getCacheability().isEnabled()) {
            return NoOpBuildCacheController.INSTANCE;
        }

        LocalBuildCacheService localStorage = createLocalCache(configuration.getLocal());
        BuildCacheService remoteService = createRemoteService(configuration.getRemote());

        boolean remotePush = configuration.getRemote().isPush();
        // Local storage is always passed as writable (true), while pushing to the remote follows
        // the remote configuration's push flag. Either service may be null here if it is disabled.
        BuildCacheServicesConfiguration controllerConfig = new BuildCacheServicesConfiguration(
                localStorage, true, remoteService, remotePush
        );

        // Stack traces are logged only when the Maven request asks to show errors.
        boolean logStackTraces = session.getRequest().isShowErrors();
        return new DefaultBuildCacheController(
                controllerConfig, serviceHandleFactory, storageDirectoryProvider.getStorageDirectory(),
                logStackTraces, false
        );
    }

    /**
     * Returns null when the local cache is disabled; the controller configuration then receives no
     * local storage.
     */
    private LocalBuildCacheService createLocalCache(LocalBuildCacheConfiguration localBuildCacheConfiguration) {
        if (localBuildCacheConfiguration.getCacheability().isEnabled()) {
            // The directory cache is wrapped so that its loads and stores of goal keys emit LOCAL
            // cache events through the shared dispatcher.
            return new EventingLocalStorage(new LocalDirectoryBuildCache(localBuildCacheConfiguration, eventDispatcher), eventDispatcher);
        }
        return null;
    }

    /**
     * Returns null when the remote cache is disabled; ServiceHandleFactory turns a null service
     * into the null remote handle.
     */
    private BuildCacheService createRemoteService(RemoteBuildCacheConfiguration configuration) {
        if (configuration.getCacheability().isEnabled()) {
            return remoteBuildCacheServiceFactory.create(configuration);
        }
        return null;
    }

    @Override
    public BuildCache get() {
        // Entry point for the session-scoped BuildCache binding; it has the same precondition as
        // getBuildCache.
        return getBuildCache();
    }

}
