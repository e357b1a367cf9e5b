/*
 * Turns the result of a build cache configuration operation into one configuration event, stamped
 * with the operation's finish time. The event carries the overall disabled reason plus a local and
 * a remote connector view. Each connector view fills its detail fields only when that connector is
 * enabled and leaves them null otherwise. Source disabled-reason categories map one-to-one onto
 * the event model's categories.
 */
package com.torronix.maven.scan.extension.internal.capture.buildcache;

import com.torronix.maven.common.cache.disabled.CachingDisabledReasonCategory;
import com.torronix.maven.common.cache.operations.BuildCacheConfigurationOperation;
import com.torronix.maven.scan.extension.internal.capture.fileref.MvnFileRefFactory;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_1_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheLocalConnector_1_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheRemoteConnector_1_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCachingDisabledReasonCategory_1;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.operations.listeners.OperationContext;
import com.torronix.scan.plugin.internal.operations.listeners.OperationListenerRegistry;

import java.net.URI;

public final class BuildCacheConfigEvents {
    /**
     * The emit happens in the result callback, which supplies the operation context used for the
     * finish time and for the file reference factory service.
     */
    public static void registerConfigurationListener(EventSink eventSink, OperationListenerRegistry registry) {
        registry.forOperation(BuildCacheConfigurationOperation.class)
            .onResult((context, configurationDetails, buildCacheConfiguration) -> emitConfiguration(eventSink, context, buildCacheConfiguration));
    }

    private static void emitConfiguration(EventSink eventSink, OperationContext context, BuildCacheConfigurationOperation.Result buildCacheConfiguration) {
        eventSink.emit(context.getFinishTime(), new MvnBuildCacheConfiguration_1_0(
            toDisabledReasonCategory(buildCacheConfiguration.getDisabledReasonCategory()),
            buildCacheConfiguration.getDisabledReason(),
            toLocalConnector(context.getService(MvnFileRefFactory.class), buildCacheConfiguration.getLocal()),
            toRemoteConnector(buildCacheConfiguration.getRemote())
        ));
    }

    /**
     * A disabled local cache gives null for the directory, cleanup flag, retention and interval.
     * An enabled cache with cleanup off gives (directory ref, false, null, null). getCleanup() is
     * dereferenced even when the cache is disabled, so it must not return null.
     */
    private static MvnBuildCacheLocalConnector_1_0 toLocalConnector(MvnFileRefFactory mvnFileRefFactory, BuildCacheConfigurationOperation.Result.LocalConfiguration localConfiguration) {
        boolean isEnabled = localConfiguration.isEnabled();
        BuildCacheConfigurationOperation.Result.CleanupConfiguration cleanupConfiguration = localConfiguration.getCleanup();
        boolean cleanupEnabled = cleanupConfiguration.isEnabled();
        return new MvnBuildCacheLocalConnector_1_0(
            toDisabledReasonCategory(localConfiguration.getDisabledReasonCategory()),
            localConfiguration.getDisabledReason(),
            isEnabled ? mvnFileRefFactory.create(localConfiguration.getDirectory()).getFileRef() : null,
            isEnabled ? cleanupEnabled : null,
            isEnabled && cleanupEnabled ? cleanupConfiguration.getRetention().toString() : null,
            isEnabled && cleanupEnabled ? cleanupConfiguration.getInterval().toString() : null
        );
    }

    /**
     * The store flag, URL, credentials flag and untrusted-server flag are reported only for an
     * enabled remote cache. Credentials become a single boolean that is true if a username or a
     * password is set; their values are not put in the event.
     */
    private static MvnBuildCacheRemoteConnector_1_0 toRemoteConnector(BuildCacheConfigurationOperation.Result.RemoteConfiguration remoteConfiguration) {
        boolean isEnabled = remoteConfiguration.isEnabled();
        return new MvnBuildCacheRemoteConnector_1_0(
            toDisabledReasonCategory(remoteConfiguration.getDisabledReasonCategory()),
            remoteConfiguration.getDisabledReason(),
            isEnabled ? remoteConfiguration.isStoreEnabled() : null,
            urlIfEnabled(isEnabled, remoteConfiguration.getUrl()),
            isEnabled ? (remoteConfiguration.getUsername() != null || remoteConfiguration.getPassword() != null) : null,
            isEnabled ? remoteConfiguration.isAllowUntrustedServer() : null
        );
    }

    /**
     * A null category, meaning no disabled reason, maps to null. Each known constant maps to the
     * event constant of the same name. Any other constant throws IllegalStateException, so a new
     * source category needs a case here.
     */
    private static MvnBuildCachingDisabledReasonCategory_1 toDisabledReasonCategory(CachingDisabledReasonCategory cachingDisabledReasonCategory) {
        if (cachingDisabledReasonCategory != null) {
            switch (cachingDisabledReasonCategory) {
                case NON_CLEAN_BUILD:
                    return MvnBuildCachingDisabledReasonCategory_1.NON_CLEAN_BUILD;
                case NO_GE_SERVER_CONFIGURED:
                    return MvnBuildCachingDisabledReasonCategory_1.NO_GE_SERVER_CONFIGURED;
                case OFFLINE_BUILD:
                    return MvnBuildCachingDisabledReasonCategory_1.OFFLINE_BUILD;
                case UNKNOWN_ENTITLEMENTS:
                    return MvnBuildCachingDisabledReasonCategory_1.UNKNOWN_ENTITLEMENTS;
                case NOT_ENTITLED:
                    return MvnBuildCachingDisabledReasonCategory_1.NOT_ENTITLED;
                case BUILD_CACHE_DISABLED_BY_USER:
                    return MvnBuildCachingDisabledReasonCategory_1.BUILD_CACHE_DISABLED_BY_USER;
                default:
                    throw new IllegalStateException(String.format("Unsupported category '%s'.", cachingDisabledReasonCategory));
            }
        }
        return null;
    }

    /**
     * The URL is null when the remote cache is disabled and also when it is enabled but has no
     * URL.
     */
    private static String urlIfEnabled(boolean isEnabled, URI uri) {
        return isEnabled && uri != null ? uri.toString() : null;
    }

    private BuildCacheConfigEvents() {
    }
}
