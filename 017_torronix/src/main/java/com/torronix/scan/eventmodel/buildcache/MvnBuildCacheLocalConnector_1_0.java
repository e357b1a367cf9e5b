/*
 * Holds the settings of a local build cache connector as public final fields, which Jackson fills
 * through the annotated constructor. Every constructor parameter is marked nullable, and each one
 * is stored without a check, so any field may be null. toString wraps the three string fields in
 * single quotes.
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

    /**
     * This is a boxed Boolean rather than a boolean, so a missing value stays null instead of
     * becoming false.
     */
    public final Boolean cleanupEnabled;
    /**
     * The interval and period are kept as raw strings, and nothing here parses or validates their
     * format.
     */
    public final String cleanupInterval;
    public final String retentionPeriod;

    @JsonCreator
    public MvnBuildCacheLocalConnector_1_0(@Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory, @Nullable String disabledReason, @Nullable MvnFileRef_1_0 directory, @Nullable Boolean cleanupEnabled, @Nullable String cleanupInterval, @Nullable String retentionPeriod) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.directory = directory;
        this.cleanupEnabled = cleanupEnabled;
        this.cleanupInterval = cleanupInterval;
        this.retentionPeriod = retentionPeriod;
    }

    @Override
    public String toString() {
        return "MvnBuildCacheLocalConnector_1_0{" +
                "disabledReasonCategory=" + disabledReasonCategory +
                ", disabledReason='" + disabledReason + '\'' +
                ", directory=" + directory +
                ", cleanupEnabled=" + cleanupEnabled +
                ", cleanupInterval='" + cleanupInterval + '\'' +
                ", retentionPeriod='" + retentionPeriod + '\'' +
                '}';
    }
}
