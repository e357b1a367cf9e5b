/*
 * Immutable snapshot of a Maven build cache setup: an optional category and text for disabled
 * caching, plus optional local and remote connector descriptions. Each field may be null, and the
 * constructor stores every argument as given, without checks. equals requires the exact same
 * runtime class. It compares the category with ==, which is enough for enum constants, and
 * compares the rest with Objects.equals; hashCode uses the same four fields.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheLocalConnector_1_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheLocalConnector_1_1;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheRemoteConnector_2_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCachingDisabledReasonCategory_1;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "2.0", until = "2.4")
public class MvnBuildCacheConfiguration_2_0 implements EventData {

    @Nullable
    public final MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory;

    @Nullable
    public final String disabledReason;

    /**
     * The field is declared with the 1_0 connector type while the constructor takes a
     * MvnBuildCacheLocalConnector_1_1. That compiles only because the 1_1 type is assignable to
     * 1_0, so readers see the value through the older type.
     */
    @Nullable
    public final MvnBuildCacheLocalConnector_1_0 local;

    @Nullable
    public final MvnBuildCacheRemoteConnector_2_0 remote;

    @JsonCreator
    public MvnBuildCacheConfiguration_2_0(
        @Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory,
        @Nullable String disabledReason,
        @Nullable MvnBuildCacheLocalConnector_1_1 local,
        @Nullable MvnBuildCacheRemoteConnector_2_0 remote
    ) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.local = local;
        this.remote = remote;
    }

    @Override
    public boolean equals(Object o) {
        // A class check rather than instanceof stops a subclass instance such as
        // MvnBuildCacheConfiguration_2_1 from equalling a plain 2_0 instance with the same four
        // fields.
        if (o == null || getClass() != o.getClass()) return false;
        MvnBuildCacheConfiguration_2_0 that = (MvnBuildCacheConfiguration_2_0) o;
        return disabledReasonCategory == that.disabledReasonCategory &&
            Objects.equals(disabledReason, that.disabledReason) &&
            Objects.equals(local, that.local) &&
            Objects.equals(remote, that.remote);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledReasonCategory, disabledReason, local, remote);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheConfiguration_2_0{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", local=" + local +
            ", remote=" + remote +
            '}';
    }
}
