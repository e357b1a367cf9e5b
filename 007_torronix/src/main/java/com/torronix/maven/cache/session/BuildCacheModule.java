/*
 * Guice module that wires the build cache into the plugin's injector. It binds the service-handle
 * factory to `RemoteBuildCacheServices` and registers `BuildCacheSessionParticipant` both as a
 * Maven lifecycle participant and as the build-scoped provider of `BuildCacheServiceProvider`. It
 * also supplies the entry packer, origin metadata factory and command factory.
 */
package com.torronix.maven.cache.session;

import com.google.inject.Provides;
import com.torronix.maven.cache.core.events.BuildCacheEventDispatcher;
import com.torronix.maven.common.bootstrap.DefaultContextProvider;
import com.torronix.maven.common.scope.BuildScope;
import com.torronix.maven.common.scope.PluginModule;

import java.io.File;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.gradle.caching.internal.command.BuildCacheCommandFactory;
import org.gradle.caching.internal.command.DefaultBuildCacheCommandFactory;
import org.gradle.caching.internal.controller.service.BuildCacheServiceHandleFactory;
import org.gradle.caching.internal.origin.OriginMetadataFactory;
import org.gradle.caching.internal.packaging.BuildCacheEntryPacker;
import org.gradle.caching.internal.packaging.impl.GZipBuildCacheEntryPacker;
import org.gradle.caching.internal.packaging.impl.TarBuildCacheEntryPacker;
import org.gradle.internal.os.OperatingSystem;
import org.gradle.internal.remote.internal.inet.InetAddressFactory;

public class BuildCacheModule extends PluginModule {
    @Override
    protected void configure() {
        bind(BuildCacheServiceHandleFactory.class).to(RemoteBuildCacheServices.class);
        // One `BuildCacheServiceProvider` is obtained per build scope through the participant's
        // `get()`, which throws until `afterSessionStart` has run.
        bind(BuildCacheServiceProvider.class).toProvider(BuildCacheSessionParticipant.class).in(BuildScope.class);
        // Adding the participant to the lifecycle-participant set is what makes Maven call its
        // session callbacks; being a singleton, the same instance serves as the provider above.
        bindToSet(AbstractMavenLifecycleParticipant.class, BuildCacheSessionParticipant.class);
    }

    @Provides
    BuildCacheEntryPacker providePacker(TarBuildCacheEntryPacker tarPacker) {
        // Cache entries are tar archives compressed with gzip.
        return new GZipBuildCacheEntryPacker(tarPacker);
    }

    @Provides
    @BuildScope
    OriginMetadataFactory provideOriginMetadataFactory(InetAddressFactory inetAddressFactory, MavenSession session, DefaultContextProvider buildInvocationId) {
        File rootDir = new File(session.getExecutionRootDirectory());
        String userName = System.getProperty("user.name");
        String os = OperatingSystem.current().toString();
        String invocationId = buildInvocationId.getBuildInvocationId();
        return new OriginMetadataFactory(inetAddressFactory, rootDir, userName, os, invocationId);
    }

    @Provides
    BuildCacheCommandFactory provideCommandFactory(DefaultBuildCacheCommandFactory defaultFactory,  BuildCacheEventDispatcher eventDispatcher) {
        // The default command factory is wrapped together with the event dispatcher instead of
        // being exposed directly.
        return new EventDispatchingCommandFactory(defaultFactory, eventDispatcher);
    }
}
