/*
 * Adds a nullable storeEnabled flag to the local connector record and passes the other six
 * settings unchanged to the superclass. Equality requires the exact same class, then superclass
 * equality over the six inherited fields, then equal storeEnabled values, where null matches only
 * null. The hash wraps the superclass hash together with the new flag.
 */
package com.torronix.scan.eventmodel.maven.buildcache;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MavenExtensionVersion;
import com.torronix.scan.eventmodel.maven.MavenVersion;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "1.14")
public class MvnBuildCacheLocalConnector_1_1 extends MvnBuildCacheLocalConnector_1_0 {

    /**
     * Boxed, so it has three states: true, false, or null when not given.
     */
    @Nullable
    public final Boolean storeEnabled;

    @JsonCreator
    public MvnBuildCacheLocalConnector_1_1(
            @Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory,
            @Nullable String disabledReason,
            @Nullable MvnFileRef_1_0 directory,
            @Nullable Boolean cleanupEnabled,
            @Nullable String cleanupInterval,
            @Nullable String retentionPeriod,
            @Nullable Boolean storeEnabled
    ) {
        super(disabledReasonCategory, disabledReason, directory, cleanupEnabled, cleanupInterval, retentionPeriod);
        this.storeEnabled = storeEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The superclass applies the same getClass check. The cast below is reached only for this
        // exact class, and only after all six inherited fields match.
        if (!super.equals(o)) {
            return false;
        }
        MvnBuildCacheLocalConnector_1_1 that = (MvnBuildCacheLocalConnector_1_1) o;
        return Objects.equals(storeEnabled, that.storeEnabled);
    }

    @Override
    public int hashCode() {
        // Example: a superclass hash of 5 and storeEnabled true (Boolean.TRUE hashes to 1231) give
        // 31*(31+5)+1231 = 2347.
        return Objects.hash(super.hashCode(), storeEnabled);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheLocalConnector_1_1{" +
                "disabledReasonCategory=" + disabledReasonCategory +
                ", disabledReason='" + disabledReason + '\'' +
                ", directory=" + directory +
                ", cleanupEnabled=" + cleanupEnabled +
                ", cleanupInterval='" + cleanupInterval + '\'' +
                ", retentionPeriod='" + retentionPeriod + '\'' +
                ", storeEnabled='" + storeEnabled + '\'' +
                '}';
    }
}
