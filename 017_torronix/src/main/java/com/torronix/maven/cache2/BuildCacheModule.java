/*
 * Wires the build cache into dependency injection. The BuildCache binding is session scoped and
 * supplied by BuildCacheLifecycle. The same class is multibound as a Maven lifecycle participant,
 * so the singleton that serves get also receives the session start and end callbacks. Provider
 * methods assemble the entry packer, the origin metadata describing where and by whom an entry was
 * built, and a command factory that emits events around packing and unpacking.
 */
package com.torronix.maven.cache2;

import com.google.inject.Provides;
import com.torronix.maven.cache.core.events.BuildCacheEventDispatcher;
import com.torronix.maven.common.build.invocation.BuildInvocationId;
import com.torronix.maven.common.inject.AbstractModule;
import com.torronix.maven.common.inject.SessionScoped;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;

import java.io.File;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.shared.caching.internal.commands.BuildCacheCommandFactory;
import org.shared.caching.internal.commands.DefaultBuildCacheCommandFactory;
import org.shared.caching.internal.controller.service.BuildCacheServiceHandleFactory;
import org.shared.caching.internal.origin.OriginMetadataFactory;
import org.shared.caching.internal.packaging.BuildCacheEntryPacker;
import org.shared.caching.internal.packaging.impl.DecoratingBuildCacheEntryPacker;
import org.shared.caching.internal.packaging.impl.DefaultBuildCacheEntryPacker;
import org.shared.caching.internal.packaging.impl.FilePermissionAccess;
import org.shared.caching.internal.packaging.impl.FileSystemSupport;
import org.shared.util.hash.StreamHasher;
import org.shared.util.net.internal.inet.InetAddressFactory;

public class BuildCacheModule extends AbstractModule {

    /**
     * Leaves the origin properties it receives unchanged.
     */
    private static final OriginMetadataFactory.PropertiesConfigurer noOpListener = properties -> {};

    protected void configure() {
        bind(BuildCacheServiceHandleFactory.class).to(ServiceHandleFactory.class);
        // Resolving BuildCache in a session calls BuildCacheLifecycle.get, which throws unless
        // afterSessionStart has already run.
        bind(BuildCache.class).toProvider(BuildCacheLifecycle.class).in(SessionScoped.class);

        multibind(AbstractMavenLifecycleParticipant.class, BuildCacheLifecycle.class);
    }

    @Provides
    BuildCacheEntryPacker provideFileAccess(FileSystemSupport fsSupport, FilePermissionAccess filePermissionAccess, StreamHasher streamHasher, Interner<String> stringInterner) {
        // Callers receive the default packer wrapped in the decorating packer, never the bare
        // default one.
        return new DecoratingBuildCacheEntryPacker(new DefaultBuildCacheEntryPacker(fsSupport, filePermissionAccess, streamHasher, stringInterner));
    }

    @Provides
    @SessionScoped
    OriginMetadataFactory provideBuildInfo(InetAddressFactory inetAddressFactory, MavenSession session, BuildInvocationId buildInvocationId) {
        // Built once per session from the execution root, the JVM user name, the OS description
        // and the invocation id. The hostname is passed as a method reference, so the factory
        // looks it up rather than this method.
        File rootDir = new File(session.getExecutionRootDirectory());
        String userName = System.getProperty("user.name");
        String os = BuildCacheModule.SystemInfo.getInstance().toString();
        String invocationId = buildInvocationId.getValue();
        return new OriginMetadataFactory(rootDir, userName, os, invocationId, noOpListener, inetAddressFactory::getHostname);
    }

    @Provides
    BuildCacheCommandFactory provideEventingCommands(DefaultBuildCacheCommandFactory defaultFactory, BuildCacheEventDispatcher eventDispatcher) {
        // Wraps the default command factory so that goal-keyed loads and stores emit unpack and
        // pack events.
        return new EventingCommands(defaultFactory, eventDispatcher);
    }

    /**
     * Holds one description string built at class initialization: os.name, os.version and os.arch
     * joined by single spaces.
     */
    private static final class SystemInfo {

        private static final BuildCacheModule.SystemInfo INSTANCE = new BuildCacheModule.SystemInfo();

        private final String description;

        private SystemInfo() {
            String osName = System.getProperty("os.name");
            String osVersion = System.getProperty("os.version");
            String osArch = System.getProperty("os.arch");

            description = osName + " " + osVersion + " " + osArch;
        }

        private static BuildCacheModule.SystemInfo getInstance() {
            return INSTANCE;
        }

        @Override
        public String toString() {
            return description;
        }
    }

}
