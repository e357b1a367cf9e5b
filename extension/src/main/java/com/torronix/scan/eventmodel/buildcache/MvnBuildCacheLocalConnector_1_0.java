/*
 * Settings of a local build cache connector, built by Jackson through the annotated constructor,
 * which stores every argument unchecked, so any field may be null. The cleanup interval and
 * retention period stay unparsed strings, and the class neither implements EventData nor overrides
 * equals.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;

@MavenExtensionVersion
public class MvnBuildCacheLocalConnector_1_0 {
    @Nullable
    public final MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory;
    @Nullable
    public final String disabledReason;
    @Nullable
    public final MvnFileRef_1_0 directory;
    public final Boolean cleanupEnabled;
    public final String cleanupInterval;
    public final String retentionPeriod;

    @JsonCreator
    public MvnBuildCacheLocalConnector_1_0(
        @Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory,
        @Nullable String disabledReason,
        @Nullable MvnFileRef_1_0 directory,
        @Nullable Boolean cleanupEnabled,
        @Nullable String cleanupInterval,
        @Nullable String retentionPeriod
    ) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.directory = directory;
        this.cleanupEnabled = cleanupEnabled;
        this.cleanupInterval = cleanupInterval;
        this.retentionPeriod = retentionPeriod;
    }
}
