/*
 * Describes whether caching is allowed for a goal execution as an immutable pair of a
 * disabled-reason category and a message. The shared EMPTY instance means that no reason has been
 * recorded. Static factories build one verdict per known cause. The combinators ignoreUnsupported,
 * markNonCacheable, markUnsupported and orElse never mutate: each returns this, EMPTY or a fresh
 * instance, so callers can chain them.
 */
package com.torronix.maven.buildcache.state;

import com.torronix.maven.common.buildcache.reasons.CachingDisabledReasonCategory;
import com.torronix.nullability.Nullable;

import java.util.Objects;

public class CacheabilityVerdict {

    /**
     * The goal name is embedded in the message; for "deploy" the text ends "because the 'deploy'
     * goal was not supported.".
     */
    public static CacheabilityVerdict ofUnsupportedGoal(String goal) {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED, "Build caching was not enabled for this goal execution because the '" + goal + "' goal was not supported.");
    }

    public static CacheabilityVerdict ofNoBuildCacheEnabled() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER, "Neither the local or remote build cache were enabled in the configuration of the build.");
    }

    public static CacheabilityVerdict ofLocalCacheDisabled() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER, "Local build cache was not enabled in the configuration of the build.");
    }

    public static CacheabilityVerdict ofRemoteCacheDisabled() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER, "Remote build cache was not enabled in the configuration of the build.");
    }

    public static CacheabilityVerdict ofNonCleanBuild() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.NON_CLEAN_BUILD, "Build caching was not enabled due to the build not being a clean build. Include the 'clean' phase when running the build to enable build caching.");
    }

    public static CacheabilityVerdict ofNoGeServerConfigured() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.NO_GE_SERVER_CONFIGURED, "Build caching requires a Gradle Enterprise server and none was specified.");
    }

    public static CacheabilityVerdict ofOfflineBuild() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.OFFLINE_BUILD, "Build caching was not enabled due to the build running offline.");
    }

    public static CacheabilityVerdict ofNotEntitledMavenCaching() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.NOT_ENTITLED, "The Gradle Enterprise installation did not allow Maven build caching.");
    }

    public static CacheabilityVerdict ofNotEntitledLocalCache() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.NOT_ENTITLED, "The Gradle Enterprise installation did not allow use of a local build cache.");
    }

    public static CacheabilityVerdict ofNotEntitledRemoteCache() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.NOT_ENTITLED, "The Gradle Enterprise installation did not allow use of a remote build cache.");
    }

    /**
     * Unlike the other factories, this keeps the given reason verbatim with no prefix added.
     */
    public static CacheabilityVerdict ofUnknownEntitlements(String reason) {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.UNKNOWN_ENTITLEMENTS, reason);
    }

    /**
     * Gives the same category and message as calling markNonCacheable on the empty verdict.
     */
    public static CacheabilityVerdict ofNonCacheable(String reason) {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.GOAL_EXECUTION_MARKED_NON_CACHEABLE, "Build caching was not enabled for this goal execution because " + reason);
    }

    public static CacheabilityVerdict empty() {
        return EMPTY;
    }

    public static CacheabilityVerdict ofUnexpectedError() {
        return new CacheabilityVerdict(CachingDisabledReasonCategory.UNKNOWN, "Build caching was not enabled for this goal execution because of an unexpected error.");
    }

    /**
     * The constructor is private and every factory except empty() passes a non-null category, so
     * this is the only verdict whose category is null.
     */
    private static final CacheabilityVerdict EMPTY = new CacheabilityVerdict(null, null);

    @Nullable
    private final CachingDisabledReasonCategory category;

    @Nullable
    private final String reason;

    private CacheabilityVerdict(@Nullable CachingDisabledReasonCategory cachingDisabledReasonCategory, @Nullable String nonCacheableReason) {
        this.category = cachingDisabledReasonCategory;
        this.reason = nonCacheableReason;
    }

    /**
     * An identity check is enough here because EMPTY is the only instance ever built with a null
     * category.
     */
    public boolean isEmpty() {
        return this == EMPTY;
    }

    private boolean isNotSupported() {
        return category == CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED;
    }

    @Nullable
    public CachingDisabledReasonCategory getCategory() {
        return category;
    }

    @Nullable
    public String getReason() {
        return reason;
    }

    // An unsupported goal verdict is turned into the empty verdict
    public CacheabilityVerdict ignoreUnsupported() {
        if (isNotSupported()) {
            return empty();
        }
        return this;
    }

    /**
     * Keeps any existing supported reason, so an earlier cause such as an offline build is not
     * overwritten. Only an empty or GOAL_NOT_SUPPORTED verdict is replaced, by a
     * GOAL_EXECUTION_MARKED_NON_CACHEABLE verdict built from the given reason.
     */
    public CacheabilityVerdict markNonCacheable(String reason) {
        if (!isEmpty() && !isNotSupported()) {
            return this;
        }
        return new CacheabilityVerdict(CachingDisabledReasonCategory.GOAL_EXECUTION_MARKED_NON_CACHEABLE, "Build caching was not enabled for this goal execution because " + reason);
    }

    /**
     * Only rewrites the message of a GOAL_NOT_SUPPORTED verdict. The result keeps that category,
     * so ignoreUnsupported still turns it into EMPTY. Any other verdict, EMPTY included, is
     * returned unchanged.
     */
    public CacheabilityVerdict markUnsupported(String reason) {
        if (isNotSupported()) {
            return new CacheabilityVerdict(CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED, "Build caching was not supported for this goal because " + reason);
        }
        return this;
    }

    /**
     * The first non-empty verdict wins. For example, empty().orElse(ofOfflineBuild()) yields the
     * offline verdict, while ofNonCleanBuild().orElse(ofOfflineBuild()) keeps the non-clean one.
     */
    public CacheabilityVerdict orElse(CacheabilityVerdict other) {
        if (this.isEmpty()) {
            return other;
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CacheabilityVerdict that = (CacheabilityVerdict) o;
        return category == that.category && Objects.equals(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, reason);
    }
}
