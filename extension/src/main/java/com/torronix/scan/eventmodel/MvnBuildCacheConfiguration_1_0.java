/*
 * Immutable event payload describing the build cache setup: an optional reason the cache is
 * disabled, given as a category plus free text, and optional local and remote connector settings.
 * All four fields may be null. Jackson creates instances through the annotated constructor, which
 * assigns the fields without checks.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.buildcache.MvnBuildCacheLocalConnector_1_0;
import com.torronix.scan.eventmodel.buildcache.MvnBuildCacheRemoteConnector_1_0;
import com.torronix.scan.eventmodel.buildcache.MvnBuildCachingDisabledReasonCategory_1;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildCacheConfiguration_1_0 implements EventData {

    /**
     * The category and the text are independent, and the constructor does not require one when the
     * other is set.
     */
    @Nullable
    public final MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory;

    @Nullable
    public final String disabledReason;

    @Nullable
    public final MvnBuildCacheLocalConnector_1_0 local;

    @Nullable
    public final MvnBuildCacheRemoteConnector_1_0 remote;

    @JsonCreator
    public MvnBuildCacheConfiguration_1_0(
        @Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory,
        @Nullable String disabledReason,
        @Nullable MvnBuildCacheLocalConnector_1_0 local,
        @Nullable MvnBuildCacheRemoteConnector_1_0 remote
    ) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.local = local;
        this.remote = remote;
    }

}
