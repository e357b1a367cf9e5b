/*
 * Settings of a remote build cache connector, built by Jackson through the annotated constructor.
 * Every field is nullable and stored without checks, and the three Boolean flags are boxed, so
 * null stays distinct from false; like the local connector, it does not implement EventData.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Nullable;

@MavenExtensionVersion
public class MvnBuildCacheRemoteConnector_1_0 {
    @Nullable
    public final MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory;
    @Nullable
    public final String disabledReason;
    @Nullable
    public final Boolean storeEnabled;
    @Nullable
    public final String url;
    @Nullable
    public final Boolean authenticated;
    @Nullable
    public final Boolean allowUntrustedServer;

    @JsonCreator
    public MvnBuildCacheRemoteConnector_1_0(
        @Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory,
        @Nullable String disabledReason,
        @Nullable Boolean storeEnabled,
        @Nullable String url,
        @Nullable Boolean authenticated,
        @Nullable Boolean allowUntrustedServer
    ) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.storeEnabled = storeEnabled;
        // Kept as a raw string; nothing here parses or validates it.
        this.url = url;
        this.authenticated = authenticated;
        this.allowUntrustedServer = allowUntrustedServer;
    }
}
