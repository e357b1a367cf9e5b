/*
 * Turns a build cache configuration event into a recorded build cache configuration event.
 * register installs a listener for CacheConfiguration on the given registry, and each event goes
 * through sendConfiguration. sendConfiguration combines the top-level disabled reason with a local
 * and a remote connector description, then records the result on the sink with the event's
 * timestamp. Fields that only make sense for an enabled cache are sent as null when that cache is
 * disabled.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.common.buildcache.spi.CacheConfiguration;
import com.torronix.maven.common.buildcache.spi.CacheConfiguration.CleanupConfiguration;
import com.torronix.maven.common.buildcache.spi.CacheConfiguration.LocalCacheConfiguration;
import com.torronix.maven.common.buildcache.spi.CacheConfiguration.RemoteCacheConfiguration;
import com.torronix.maven.common.buildcache.spi.CachingDisabledReasonCategory;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.maven.scan.extension.fileref.FileRefFactory;
import com.torronix.scan.eventmodel.MvnBuildCacheConfiguration_1_0;
import com.torronix.scan.eventmodel.buildcache.MvnBuildCacheLocalConnector_1_0;
import com.torronix.scan.eventmodel.buildcache.MvnBuildCacheRemoteConnector_1_0;
import com.torronix.scan.eventmodel.buildcache.MvnBuildCachingDisabledReasonCategory_1;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.net.URI;

/**
 * Has only static members, so nothing is kept from one configuration event to the next.
 */
public final class CacheConfigurationMapper {

    public static void register(EventSink eventSink, EventListenerRegistry registry) {
        registry.register(CacheConfiguration.class, (event, timestamp, context) -> sendConfiguration(eventSink, event, timestamp, context));
    }

    private static void sendConfiguration(EventSink eventSink, CacheConfiguration event, EventTimestamp timestamp, AttachmentRegistry context) {
        // The FileRefFactory is looked up with require on the attachment context for every event,
        // even when the local cache is disabled and the factory then goes unused.
        eventSink.record(timestamp, new MvnBuildCacheConfiguration_1_0(
            toDisabledReasonCategory(event.getDisabledReasonCategory()),
            event.getDisabledReason(),
            toLocalConnector(context.require(FileRefFactory.class), event.getLocalConfiguration()),
            toRemoteConnector(event.getRemoteConfiguration())
        ));
    }

    /**
     * The disabled reason fields are always passed through, while the directory, cleanup flag,
     * cleanup interval and retention period depend on isEnabled and cleanupEnabled. For example,
     * an enabled cache with cleanup off yields a directory reference, cleanup false, and null
     * interval and retention. A disabled cache yields null for all four.
     */
    private static MvnBuildCacheLocalConnector_1_0 toLocalConnector(FileRefFactory mvnFileRefFactory, LocalCacheConfiguration localConfiguration) {
        boolean isEnabled = localConfiguration.isEnabled();
        // The cleanup configuration and its isEnabled are read even for a disabled cache, so
        // getCleanupConfiguration must not return null in either case.
        CleanupConfiguration cleanupConfiguration = localConfiguration.getCleanupConfiguration();
        boolean cleanupEnabled = cleanupConfiguration.isEnabled();
        return new MvnBuildCacheLocalConnector_1_0(
            toDisabledReasonCategory(localConfiguration.getDisabledReasonCategory()),
            localConfiguration.getDisabledReason(),
            isEnabled ? (MvnFileRef_1_0) mvnFileRefFactory.create(localConfiguration.getDirectory()) : null,
            isEnabled ? cleanupEnabled : null,
            isEnabled && cleanupEnabled ? cleanupConfiguration.getCleanupInterval().toString() : null,
            isEnabled && cleanupEnabled ? cleanupConfiguration.getRetentionPeriod().toString() : null
        );
    }

    /**
     * Only whether a username or a password is set is reported, as a single flag, and never the
     * values themselves. An enabled remote with just a password gives true. The store flag, URL,
     * credentials flag and untrusted-server flag are all null when the remote cache is disabled.
     */
    private static MvnBuildCacheRemoteConnector_1_0 toRemoteConnector(RemoteCacheConfiguration remoteConfiguration) {
        boolean isEnabled = remoteConfiguration.isEnabled();
        return new MvnBuildCacheRemoteConnector_1_0(
            toDisabledReasonCategory(remoteConfiguration.getDisabledReasonCategory()),
            remoteConfiguration.getDisabledReason(),
            isEnabled ? remoteConfiguration.isStoreEnabled() : null,
            toUrlString(isEnabled, remoteConfiguration.getUrl()),
            isEnabled ? remoteConfiguration.getUsername() != null || remoteConfiguration.getPassword() != null : null,
            isEnabled ? remoteConfiguration.isAllowUntrustedServer() : null
        );
    }

    /**
     * Maps the SPI category onto the event model's category constant by constant. A null category
     * maps to null. A constant without a case here throws IllegalStateException, so a new SPI
     * category needs a matching case before it can be reported.
     */
    private static MvnBuildCachingDisabledReasonCategory_1 toDisabledReasonCategory(CachingDisabledReasonCategory cachingDisabledReasonCategory) {
        if (cachingDisabledReasonCategory != null) {
            switch (cachingDisabledReasonCategory) {
                case BUILD_CACHE_DISABLED_BY_USER:
                    return MvnBuildCachingDisabledReasonCategory_1.BUILD_CACHE_DISABLED_BY_USER;
                case NO_GE_SERVER_CONFIGURED:
                    return MvnBuildCachingDisabledReasonCategory_1.NO_GE_SERVER_CONFIGURED;
                case UNKNOWN_ENTITLEMENTS:
                    return MvnBuildCachingDisabledReasonCategory_1.UNKNOWN_ENTITLEMENTS;
                case OFFLINE_BUILD:
                    return MvnBuildCachingDisabledReasonCategory_1.OFFLINE_BUILD;
                case NON_CLEAN_BUILD:
                    return MvnBuildCachingDisabledReasonCategory_1.NON_CLEAN_BUILD;
                case NOT_ENTITLED:
                    return MvnBuildCachingDisabledReasonCategory_1.NOT_ENTITLED;
                default:
                    throw new IllegalStateException(String.format("Unsupported category '%s'.", cachingDisabledReasonCategory));
            }
        }
        return null;
    }

    /**
     * Returns null both for a disabled remote cache and for an enabled one with no URL, so the two
     * cases look the same in the event.
     */
    private static String toUrlString(boolean isEnabled, URI url) {
        if (isEnabled && url != null) {
            return url.toString();
        }
        return null;
    }

}
