/*
 * Guice wiring for the build cache. It routes Gradle's cache service handles through the tracing
 * factory and ties the session-scoped BuildCacheSession to BuildCacheSessionProvider, which also
 * acts as a Maven lifecycle participant. It also supplies the packer, origin metadata and command
 * factory that Gradle's caching classes need.
 */
package com.torronix.maven.cache.build;

import com.google.inject.Provides;
import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.common.h.config.DefaultSettings;
import com.torronix.maven.common.inject.BindingModule;
import com.torronix.maven.common.inject.SessionScoped;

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

public class BuildCacheModule extends BindingModule {

    @Override
    protected void configure() {
        bind(BuildCacheServiceHandleFactory.class).to(TracingServiceHandleFactory.class);
        // Session scope means the provider's get() is consulted once per Maven session, and it
        // throws if called before afterSessionStart has built the session.
        bind(BuildCacheSession.class).toProvider(BuildCacheSessionProvider.class).in(SessionScoped.class);
        // Registering the provider as a lifecycle participant is what makes Maven call its
        // afterSessionStart and afterSessionEnd.
        bindImplementation(AbstractMavenLifecycleParticipant.class, BuildCacheSessionProvider.class);
    }

    @Provides
    BuildCacheEntryPacker createEntryPacker(TarBuildCacheEntryPacker tarPacker) {
        // Entries are written as tar archives and then gzip-compressed, so the tar packer is
        // wrapped rather than used directly.
        return new GZipBuildCacheEntryPacker(tarPacker);
    }

    @Provides
    @SessionScoped
    OriginMetadataFactory createOriginMetadataFactory(InetAddressFactory inetAddressFactory, MavenSession session, DefaultSettings buildInvocationId) {
        // Session scoped because the root directory and invocation id come from the running
        // session; user name and operating system come from the JVM.
        File rootDir = new File(session.getExecutionRootDirectory());
        String userName = System.getProperty("user.name");
        String os = OperatingSystem.current().toString();
        String invocationId = buildInvocationId.getInvocationId();

        return new OriginMetadataFactory(inetAddressFactory, rootDir, userName, os, invocationId);
    }

    @Provides
    BuildCacheCommandFactory createCommandFactory(DefaultBuildCacheCommandFactory commandFactory, EventDispatcher eventDispatcher) {
        // Unscoped, so each injection gets a new wrapper around Gradle's default command factory
        // and the event dispatcher.
        return new TracingCommandFactory(commandFactory, eventDispatcher);
    }
}
