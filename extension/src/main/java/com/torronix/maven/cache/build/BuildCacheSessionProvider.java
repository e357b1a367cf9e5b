/*
 * Builds one build cache session per Maven session and hands it out for injection. When Maven
 * calls afterSessionStart, the provider reads the cache configuration, picks a controller,
 * publishes the configuration as an event and wraps it all in a DefaultBuildCacheSession. get()
 * returns that session, and afterSessionEnd closes it and clears the field. The class is a
 * singleton, so the session field is shared state that is set only between those two callbacks.
 */
package com.torronix.maven.cache.build;

import com.torronix.maven.cache.core.build.local.LocalBuildCacheServiceImpl;
import com.torronix.maven.cache.core.build.remote.RemoteBuildCacheServiceFactory;
import com.torronix.maven.cache.config.CacheConfiguration;
import com.torronix.maven.cache.config.CacheConfigurationFactory;
import com.torronix.maven.cache.config.LocalConfiguration;
import com.torronix.maven.cache.config.RemoteConfiguration;
import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.internal.command.BuildCacheCommandFactory;
import org.gradle.caching.internal.controller.BuildCacheController;
import org.gradle.caching.internal.controller.DefaultBuildCacheController;
import org.gradle.caching.internal.controller.NoOpBuildCacheController;
import org.gradle.caching.internal.controller.service.BuildCacheServiceHandleFactory;
import org.gradle.caching.internal.controller.service.BuildCacheServicesConfiguration;
import org.gradle.caching.local.internal.LocalBuildCacheService;

@Singleton
class BuildCacheSessionProvider extends AbstractMavenLifecycleParticipant implements Provider<BuildCacheSession> {

    private final CacheConfigurationFactory configurationFactory;
    private final EventDispatcher eventDispatcher;
    private final Provider<BuildCacheCommandFactory> commandsProvider;
    private final BuildCacheServiceHandleFactory serviceHandleFactory;
    private final RemoteBuildCacheServiceFactory remoteCacheServiceFactory;
    private final StorageDirectoryProvider storageDirectoryProvider;
    /**
     * Null outside the window between afterSessionStart and afterSessionEnd.
     */
    private BuildCacheSession session;

    @Inject
    public BuildCacheSessionProvider(
        CacheConfigurationFactory configurationFactory,
        Provider<BuildCacheCommandFactory> commandsProvider,
        EventDispatcher eventDispatcher,
        RemoteBuildCacheServiceFactory remoteCacheServiceFactory,
        StorageDirectoryProvider storageDirectoryProvider,
        BuildCacheServiceHandleFactory serviceHandleFactory
    ) {
        this.configurationFactory = configurationFactory;
        this.eventDispatcher = eventDispatcher;
        this.commandsProvider = commandsProvider;
        this.serviceHandleFactory = serviceHandleFactory;
        this.remoteCacheServiceFactory = remoteCacheServiceFactory;
        this.storageDirectoryProvider = storageDirectoryProvider;
    }

    @Override
    public void afterSessionStart(MavenSession session) {
        this.session = createSession(session);
    }

    public BuildCacheSession getSession() {
        // Rejects calls made before afterSessionStart or after afterSessionEnd.
        if (session == null) {
            throw new IllegalStateException("The cache has not been initialized yet.");
        }
        return session;
    }

    @Override
    public void afterSessionEnd(MavenSession session) {
        this.session.close();
        // Clearing the field makes later get() calls fail instead of returning a closed session.
        this.session = null;
    }

    private BuildCacheSession createSession(MavenSession session) {
        CacheConfiguration configuration = configurationFactory.createConfiguration(session);

        // The controller is built before the configuration event is dispatched, so if building the
        // services throws, no configuration event is sent.
        BuildCacheController controller = createController(configuration, session);

        eventDispatcher.dispatch(configuration.toCommonConfiguration());

        // The command factory is resolved from its provider here, at session start, rather than
        // when this singleton is constructed.
        return new DefaultBuildCacheSession(configuration.getCacheability(), commandsProvider.get(), controller);
    }

    private BuildCacheController createController(CacheConfiguration configuration, MavenSession session) {
        // Only an unspecified cacheability gets real services; any other value turns caching off
        // entirely with the shared no-op controller.
        if (!configuration.getCacheability().isUnspecified()) {
            return NoOpBuildCacheController.INSTANCE;
        } else {
            LocalBuildCacheService local = createLocalService(configuration.getLocalConfiguration());
            BuildCacheService remote = createRemoteService(configuration.getRemoteConfiguration());
            boolean remotePush = configuration.getRemoteConfiguration().isStoreEnabled();

            // The local service is always allowed to store (the true flag), while storing remotely
            // follows the remote configuration's store setting.
            BuildCacheServicesConfiguration config = new BuildCacheServicesConfiguration(local, true, remote, remotePush);
            // Stack traces are logged only when Maven runs with error display enabled, as with the
            // -e option.
            boolean logStackTraces = session.getRequest().isShowErrors();
            return new DefaultBuildCacheController(config, serviceHandleFactory, storageDirectoryProvider.getDirectory(), logStackTraces, false);
        }
    }

    private LocalBuildCacheService createLocalService(LocalConfiguration configuration) {
        // A specified local cacheability yields null, leaving the controller without a local
        // cache.
        if (configuration.getCacheability().isUnspecified()) {
            return new TracingLocalCacheService(new LocalBuildCacheServiceImpl(configuration, eventDispatcher), eventDispatcher);
        } else {
            return null;
        }
    }

    private BuildCacheService createRemoteService(RemoteConfiguration configuration) {
        // Same rule as the local service; a null remote service becomes a null handle in
        // TracingServiceHandleFactory.
        if (configuration.getCacheability().isUnspecified()) {
            return remoteCacheServiceFactory.create(configuration);
        } else {
            return null;
        }
    }

    @Override
    public BuildCacheSession get() {
        return getSession();
    }
}
