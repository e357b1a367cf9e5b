/*
 * Maven lifecycle participant that holds one `BuildCacheServiceProvider` per session.
 * `afterSessionStart` builds settings, a controller and a `BuildCacheSession`. `afterSessionEnd`
 * closes and clears it, and `get`/`getService` hand it out in between. When global cacheability is
 * disabled the controller is a no-op; otherwise local and remote services exist only for enabled
 * parts and are null for disabled ones.
 */
package com.torronix.maven.cache.session;

import com.torronix.maven.cache.core.session.local.LocalBuildCacheServiceAdapter;
import com.torronix.maven.cache.core.session.remote.RemoteBuildCacheServiceFactory;
import com.torronix.maven.cache.core.events.BuildCacheEventDispatcher;
import com.torronix.maven.cache.config.BuildCacheSettings;
import com.torronix.maven.cache.config.ConfigurationFactory;
import com.torronix.maven.cache.config.LocalCacheSettings;
import com.torronix.maven.cache.config.RemoteCacheSettings;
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
class BuildCacheSessionParticipant extends AbstractMavenLifecycleParticipant implements Provider<BuildCacheServiceProvider> {
    private final ConfigurationFactory configurationFactory;
    private final BuildCacheEventDispatcher eventDispatcher;
    private final Provider<BuildCacheCommandFactory> commandsProvider;
    private final BuildCacheServiceHandleFactory serviceHandleFactory;
    private final RemoteBuildCacheServiceFactory remoteServiceFactory;
    private final StorageDirectoryProvider storageDirectoryProvider;

    /**
     * Non-null only between `afterSessionStart` and `afterSessionEnd`.
     */
    private BuildCacheServiceProvider service;

    @Inject
    public BuildCacheSessionParticipant(ConfigurationFactory configurationFactory, Provider<BuildCacheCommandFactory> commandsProvider, BuildCacheEventDispatcher eventDispatcher, RemoteBuildCacheServiceFactory remoteBuildCacheServiceFactory, StorageDirectoryProvider storageDirectoryProvider, BuildCacheServiceHandleFactory serviceHandleFactory) {
        this.configurationFactory = configurationFactory;
        this.eventDispatcher = eventDispatcher;
        this.commandsProvider = commandsProvider;
        this.serviceHandleFactory = serviceHandleFactory;
        this.remoteServiceFactory = remoteBuildCacheServiceFactory;
        this.storageDirectoryProvider = storageDirectoryProvider;
    }

    @Override
    public void afterSessionStart(MavenSession session) {
        this.service = createService(session);
    }

    /**
     * Throws when called before session start or after session end, rather than returning null.
     */
    public BuildCacheServiceProvider getService() {
        if (service == null) {
            throw new IllegalStateException("The cache has not been initialized yet.");
        }
        return service;
    }

    @Override
    public void afterSessionEnd(MavenSession session) {
        this.service.close();
        // Clearing after close makes any later `getService` call throw instead of returning a
        // closed session.
        this.service = null;
    }

    private BuildCacheServiceProvider createService(MavenSession session) {
        BuildCacheSettings configuration = configurationFactory.createSettings(session);

        BuildCacheController controller = createController(configuration, session);
        // The configured event is sent only after the controller is built, so a failure while
        // building it sends no event.
        eventDispatcher.onConfigured(configuration.describe());

        return new BuildCacheSession(configuration.getCacheability(), commandsProvider.get(), controller);
    }

    private BuildCacheController createController(BuildCacheSettings configuration, MavenSession session) {
        if (!configuration.getCacheability().isEnabled()) {
            // With global disabled, neither a local nor a remote service is created.
            return NoOpBuildCacheController.INSTANCE;
        }

        LocalBuildCacheService local = createLocalService(configuration.getLocal());
        BuildCacheService remote = createRemoteService(configuration.getRemote());
        boolean remotePush = configuration.getRemote().isPushEnabled();
        // Local storing is always on. Remote push follows the remote settings, and a null service
        // stands for a disabled part.
        BuildCacheServicesConfiguration config = new BuildCacheServicesConfiguration(local, true, remote, remotePush);
        boolean logStackTraces = session.getRequest().isShowErrors();
        // Stack traces are logged only when Maven runs with errors shown; the controller's working
        // directory is the shared storage directory.
        return new DefaultBuildCacheController(config, serviceHandleFactory, storageDirectoryProvider.getDirectory(), logStackTraces, false);
    }

    private LocalBuildCacheService createLocalService(LocalCacheSettings configuration) {
        if (configuration.getCacheability().isEnabled()) {
            // The local adapter is wrapped in a handle that also reports to the event dispatcher.
            return new LocalBuildCacheServiceHandle(
                new LocalBuildCacheServiceAdapter(configuration, eventDispatcher),
                eventDispatcher
            );
        } else {
            return null;
        }
    }

    private BuildCacheService createRemoteService(RemoteCacheSettings configuration) {
        if (configuration.getCacheability().isEnabled()) {
            return remoteServiceFactory.create(configuration);
        } else {
            return null;
        }
    }

    @Override
    public BuildCacheServiceProvider get() {
        return getService();
    }
}
