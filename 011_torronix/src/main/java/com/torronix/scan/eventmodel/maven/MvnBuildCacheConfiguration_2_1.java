/*
 * Adds a nullable Boolean, storeDisabledDueToRequireClean, to the base build cache configuration.
 * The constructor hands the first four values to the superclass and keeps only the flag. equals
 * checks the runtime class, then the inherited fields through super.equals, then the flag.
 * hashCode folds the superclass hash together with the flag.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheLocalConnector_1_1;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCacheRemoteConnector_2_0;
import com.torronix.scan.eventmodel.maven.buildcache.MvnBuildCachingDisabledReasonCategory_1;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "2.5")
public class MvnBuildCacheConfiguration_2_1 extends MvnBuildCacheConfiguration_2_0 {
    /**
     * Boxed, so it can hold true, false or null, and Objects.equals compares the three states
     * distinctly.
     */
    @Nullable
    public final Boolean storeDisabledDueToRequireClean;

    @JsonCreator
    public MvnBuildCacheConfiguration_2_1(
        @Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory,
        @Nullable String disabledReason,
        @Nullable MvnBuildCacheLocalConnector_1_1 local,
        @Nullable MvnBuildCacheRemoteConnector_2_0 remote,
        @Nullable Boolean storeDisabledDueToRequireClean
    ) {
        super(disabledReasonCategory, disabledReason, local, remote);
        this.storeDisabledDueToRequireClean = storeDisabledDueToRequireClean;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals repeats the class check and compares the four inherited fields, so the cast
        // below is reached only for a matching class.
        if (!super.equals(o)) return false;
        MvnBuildCacheConfiguration_2_1 that = (MvnBuildCacheConfiguration_2_1) o;
        return Objects.equals(storeDisabledDueToRequireClean, that.storeDisabledDueToRequireClean);
    }

    @Override
    public int hashCode() {
        // Two configurations that match in every inherited field but hold true and null for the
        // flag feed different values into Objects.hash, so they usually hash apart.
        return Objects.hash(super.hashCode(), storeDisabledDueToRequireClean);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheConfiguration_2_1{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", local=" + local +
            ", remote=" + remote +
            ", storeDisabledDueToRequireClean=" + storeDisabledDueToRequireClean +
            '}';
    }
}
