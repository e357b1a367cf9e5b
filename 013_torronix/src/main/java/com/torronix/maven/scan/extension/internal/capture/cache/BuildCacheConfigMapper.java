/*
 * Listens for the end of the build cache configuration operation and turns its result into one
 * MvnBuildCacheConfiguration_2_0 event, stamped with the session timestamp and emitted on the
 * event sink. The result is split into a top-level disabled reason, a local connector and a remote
 * connector, and a helper maps each part. Every disabled-reason category, whether top-level or per
 * connector, goes through the same translation. Local and remote details beyond the disablement
 * are filled in only for an enabled connector. Authentication is reduced to a type and a flag
 * derived from which credentials are non-null; the credential values themselves are not copied
 * into the event.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.maven.common.buildcache.config.BuildCacheConfigurationOperation;
import com.torronix.maven.common.buildcache.reason.CachingDisabledReasonCategory;
import com.torronix.maven.scan.extension.internal.capture.fileref.MvnFileRefFactory;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheConfiguration_2_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheLocalConnector_1_1;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheRemoteConnectorConfig_1_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheRemoteConnectorDisablement_1_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheRemoteConnector_2_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCachingDisabledReasonCategory_1;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCachingRemoteAuthenticationType_1;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.operation.context.ListenerRegistry;
import com.torronix.scan.plugin.internal.operation.context.SessionContext;

import java.net.URI;

public final class BuildCacheConfigMapper {

    /**
     * Only registers the listener; nothing is emitted until a BuildCacheConfigurationOperation
     * completes. The second and fourth callback arguments are not used.
     */
    public static void registerBuildCacheEvents(EventSink eventSink, ListenerRegistry registry) {
        registry.listenerFor(BuildCacheConfigurationOperation.class)
            .onCompleted((ctx, ignoredA, result, ignoredB) -> {
                // An operation that completes without a result produces no configuration event at
                // all, not an empty one.
                if (result != null) {
                    publishConfiguration(eventSink, ctx, result);
                }
            });
    }

    /**
     * The MvnFileRefFactory is fetched from the session context on every call, so that service
     * must be available there by the time the operation completes.
     */
    private static void publishConfiguration(EventSink eventSink, SessionContext ctx, BuildCacheConfigurationOperation.Result result) {
        eventSink.emit(
            ctx.timestamp(),
            new MvnBuildCacheConfiguration_2_0(
                disabledReasonCategory(result.disabledReasonCategory()),
                result.disabledReason(),
                localConnector(ctx.getService(MvnFileRefFactory.class), result.localConfiguration()),
                remoteConnector(result.remoteConfiguration())
            )
        );
    }

    // Details of the local cache are only reported when it is enabled
    private static MvnBuildCacheLocalConnector_1_1 localConnector(MvnFileRefFactory mvnFileRefFactory,
                                                                  BuildCacheConfigurationOperation.Result.LocalConfiguration localConfiguration) {
        // The disabled reason and its category are always passed through, but every other field is
        // null while the local cache is disabled.
        boolean enabled = localConfiguration.isEnabled();
        BuildCacheConfigurationOperation.Result.UriSettings uriSettings = localConfiguration.uriSettings();
        boolean uriEnabled = uriSettings.isEnabled();
        // The factory's value() is cast, so it must be an MvnFileRef_1_0. Example: enabled=true
        // and uriEnabled=false gives the directory ref, uriEnabled=false, both URI strings null
        // and the store flag; enabled=false gives null for all five of those fields.
        return new MvnBuildCacheLocalConnector_1_1(
            disabledReasonCategory(localConfiguration.disabledReasonCategory()),
            localConfiguration.disabledReason(),
            enabled ? (MvnFileRef_1_0) mvnFileRefFactory.create(localConfiguration.directory()).value() : null,
            enabled ? uriEnabled : null,
            enabled && uriEnabled ? uriSettings.primaryValue().toString() : null,
            enabled && uriEnabled ? uriSettings.secondaryValue().toString() : null,
            enabled ? localConfiguration.isStoreEnabled() : null
        );
    }

    /**
     * The disablement object is built even for an enabled connector, possibly with a null category
     * and reason. The URL and the config part are null when the connector is disabled.
     */
    private static MvnBuildCacheRemoteConnector_2_0 remoteConnector(BuildCacheConfigurationOperation.Result.RemoteConfiguration remoteConfiguration) {
        boolean enabled = remoteConfiguration.isEnabled();
        return new MvnBuildCacheRemoteConnector_2_0(
            urlStringIfEnabled(enabled, remoteConfiguration.url()),
            new MvnBuildCacheRemoteConnectorDisablement_1_0(disabledReasonCategory(remoteConfiguration.disabledReasonCategory()), remoteConfiguration.disabledReason()),
            enabled ? remoteConnectorConfig(remoteConfiguration) : null
        );
    }

    /**
     * Called only for an enabled remote connector. Every field is copied as-is except the
     * authentication type and flag, which are derived from the credentials.
     */
    private static MvnBuildCacheRemoteConnectorConfig_1_0 remoteConnectorConfig(BuildCacheConfigurationOperation.Result.RemoteConfiguration remoteConfiguration) {
        return new MvnBuildCacheRemoteConnectorConfig_1_0(
            authenticationType(remoteConfiguration),
            remoteConfiguration.isAllowUntrustedServer(),
            remoteConfiguration.isAllowInsecureProtocol(),
            remoteConfiguration.isStoreEnabled(),
            hasAuthentication(remoteConfiguration),
            remoteConfiguration.isUseExpectContinue(),
            remoteConfiguration.serverType()
        );
    }

    /**
     * Username-and-password takes priority. Example: username, password and access key all set
     * gives USERNAME_AND_PASSWORD. A username without a password, plus an access key, gives
     * ACCESS_KEY. A username alone gives NONE.
     */
    private static MvnBuildCachingRemoteAuthenticationType_1 authenticationType(BuildCacheConfigurationOperation.Result.RemoteConfiguration configuration) {
        if (hasUsernameAndPassword(configuration)) {
            return MvnBuildCachingRemoteAuthenticationType_1.USERNAME_AND_PASSWORD;
        }
        if (hasAccessKey(configuration)) {
            return MvnBuildCachingRemoteAuthenticationType_1.ACCESS_KEY;
        }
        return MvnBuildCachingRemoteAuthenticationType_1.NONE;
    }

    /**
     * True exactly when authenticationType would return something other than NONE, because both
     * use the same two checks.
     */
    private static boolean hasAuthentication(BuildCacheConfigurationOperation.Result.RemoteConfiguration configuration) {
        return hasUsernameAndPassword(configuration) || hasAccessKey(configuration);
    }

    /**
     * Both values must be non-null; a username alone does not count.
     */
    private static boolean hasUsernameAndPassword(BuildCacheConfigurationOperation.Result.RemoteConfiguration configuration) {
        return configuration.username() != null && configuration.password() != null;
    }

    private static boolean hasAccessKey(BuildCacheConfigurationOperation.Result.RemoteConfiguration configuration) {
        return configuration.accessKey() != null;
    }

    /**
     * Translates the category one-to-one, with null in giving null out. Any constant without a
     * case throws IllegalStateException, so a new CachingDisabledReasonCategory constant needs a
     * case here before a configuration using it can be published.
     */
    @Nullable
    private static MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory(@Nullable CachingDisabledReasonCategory cachingDisabledReasonCategory) {
        if (cachingDisabledReasonCategory != null) {
            switch (cachingDisabledReasonCategory) {
                // The only case whose target constant has a different name from its source.
                case NO_DV_SERVER_CONFIGURED:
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
        } else {
            return null;
        }
    }

    @Nullable
    private static String urlStringIfEnabled(boolean isEnabled, @Nullable URI url) {
        // A URL set on a disabled connector is not reported, and neither is a null URL on an
        // enabled one.
        if (isEnabled && url != null) {
            return url.toString();
        } else {
            return null;
        }
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private BuildCacheConfigMapper() {
    }

}
