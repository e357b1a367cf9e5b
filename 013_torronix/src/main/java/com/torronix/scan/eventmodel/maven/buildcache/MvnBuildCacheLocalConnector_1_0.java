/*
 * Immutable snapshot of a local build cache connector's settings: whether and why it is disabled,
 * its directory, and its cleanup settings. Every field is nullable and is stored exactly as passed
 * to the Jackson-annotated constructor, with no checks or defaults. Two instances are equal only
 * when they are of the same class and every field matches. The category is compared by identity
 * and the rest through Objects.equals. hashCode uses the same six fields, so equal instances hash
 * alike.
 */
package com.torronix.scan.eventmodel.maven.buildcache;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MavenExtensionVersion;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;

import java.util.Objects;

@MavenExtensionVersion(since = "1.0", until = "1.13")
public class MvnBuildCacheLocalConnector_1_0 {

    /**
     * Compared by identity in equals, unlike the other fields, which go through Objects.equals.
     */
    @Nullable
    public final MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory;

    @Nullable
    public final String disabledReason;

    /**
     * Compared through Objects.equals, so equality of the directory depends on MvnFileRef_1_0's
     * own equals.
     */
    @Nullable
    public final MvnFileRef_1_0 directory;

    /**
     * Boxed, so an unset value (null) stays distinct from false. null hashes to 0, while
     * Boolean.FALSE hashes to 1237.
     */
    @Nullable
    public final Boolean cleanupEnabled;

    /**
     * Kept as text rather than parsed, so equality compares the exact strings.
     */
    @Nullable
    public final String cleanupInterval;

    /**
     * Also plain text, so two spellings of the same period do not match in equals.
     */
    @Nullable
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means a MvnBuildCacheLocalConnector_1_1 never
        // equals a MvnBuildCacheLocalConnector_1_0, even when their six shared fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MvnBuildCacheLocalConnector_1_0 that = (MvnBuildCacheLocalConnector_1_0) o;
        return disabledReasonCategory == that.disabledReasonCategory &&
                Objects.equals(disabledReason, that.disabledReason) &&
                Objects.equals(directory, that.directory) &&
                Objects.equals(cleanupEnabled, that.cleanupEnabled) &&
                Objects.equals(cleanupInterval, that.cleanupInterval) &&
                Objects.equals(retentionPeriod, that.retentionPeriod);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledReasonCategory, disabledReason, directory, cleanupEnabled, cleanupInterval, retentionPeriod);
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
