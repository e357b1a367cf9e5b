/*
 * Describes why build caching is off for a goal execution as a category plus a readable reason,
 * built through named factory methods. A shared UNSPECIFIED instance stands for no verdict yet.
 * clearIfNotSupported, markNonCacheable, withUnsupportedReason and orElse each return this
 * instance, that sentinel or a new result, so results never change and are chained by using the
 * returned value. Equality compares category and reason, not identity.
 */
package com.torronix.maven.caching.disabled;

import com.torronix.maven.common.buildcache.spi.CachingDisabledReasonCategory;

import java.util.Objects;

public class CacheabilityResult {
    public static CacheabilityResult goalNotSupported(String goal) {
        return new CacheabilityResult(CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED,
            "Build caching was not enabled for this goal execution because the '" + goal + "' goal was not supported.");
    }

    public static CacheabilityResult bothBuildCachesDisabled() {
        return new CacheabilityResult(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER,
            "Neither the local or remote build cache were enabled in the configuration of the build.");
    }

    public static CacheabilityResult localCacheDisabled() {
        return new CacheabilityResult(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER,
            "Local build cache was not enabled in the configuration of the build.");
    }

    public static CacheabilityResult remoteCacheDisabled() {
        return new CacheabilityResult(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER,
            "Remote build cache was not enabled in the configuration of the build.");
    }

    public static CacheabilityResult nonCleanBuild() {
        return new CacheabilityResult(CachingDisabledReasonCategory.NON_CLEAN_BUILD,
            "Build caching was not enabled due to the build not being a clean build. Include the 'clean' phase when running the build to enable build caching.");
    }

    public static CacheabilityResult geServerNotConfigured() {
        return new CacheabilityResult(CachingDisabledReasonCategory.NO_GE_SERVER_CONFIGURED,
            "Build caching requires a Gradle Enterprise server and none was specified.");
    }

    public static CacheabilityResult offlineBuild() {
        return new CacheabilityResult(CachingDisabledReasonCategory.OFFLINE_BUILD,
            "Build caching was not enabled due to the build running offline.");
    }

    public static CacheabilityResult mavenCachingNotEntitled() {
        return new CacheabilityResult(CachingDisabledReasonCategory.NOT_ENTITLED,
            "The Gradle Enterprise installation did not allow Maven build caching.");
    }

    public static CacheabilityResult localCacheNotEntitled() {
        return new CacheabilityResult(CachingDisabledReasonCategory.NOT_ENTITLED,
            "The Gradle Enterprise installation did not allow use of a local build cache.");
    }

    public static CacheabilityResult remoteCacheNotEntitled() {
        return new CacheabilityResult(CachingDisabledReasonCategory.NOT_ENTITLED,
            "The Gradle Enterprise installation did not allow use of a remote build cache.");
    }

    /**
     * The reason is used as given, with no prefix added, unlike markedNonCacheable.
     */
    public static CacheabilityResult unknownEntitlements(String reason) {
        return new CacheabilityResult(CachingDisabledReasonCategory.UNKNOWN_ENTITLEMENTS,
            reason);
    }

    /**
     * Gives the same category and text as markNonCacheable applied to UNSPECIFIED, so the two
     * results are equal: with reason "x" both read "Build caching was not enabled for this goal
     * execution because x".
     */
    public static CacheabilityResult markedNonCacheable(String reason) {
        return new CacheabilityResult(CachingDisabledReasonCategory.GOAL_EXECUTION_MARKED_NON_CACHEABLE,
            "Build caching was not enabled for this goal execution because " + reason);
    }

    public static CacheabilityResult getUnspecified() {
        return UNSPECIFIED;
    }

    public static CacheabilityResult unexpectedError() {
        return new CacheabilityResult(CachingDisabledReasonCategory.UNKNOWN,
            "Build caching was not enabled for this goal execution because of an unexpected error.");
    }

    /**
     * The only instance with a null category, since every factory passes one; isUnspecified relies
     * on identity with this object.
     */
    private static final CacheabilityResult UNSPECIFIED = new CacheabilityResult(null, null);

    private final CachingDisabledReasonCategory category;
    private final String reason;

    private CacheabilityResult(CachingDisabledReasonCategory cachingDisabledReasonCategory, String nonCacheableReason) {
        this.category = cachingDisabledReasonCategory;
        this.reason = nonCacheableReason;
    }

    public boolean isUnspecified() {
        // An identity check is enough because the constructor is private, so no other instance can
        // be built for the unspecified state.
        return this == UNSPECIFIED;
    }

    private boolean isGoalNotSupported() {
        return category == CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED;
    }

    public CachingDisabledReasonCategory getCategory() {
        return category;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Turns a goal-not-supported verdict back into UNSPECIFIED so that a later orElse can
     * substitute another result; every other verdict is returned unchanged.
     */
    public CacheabilityResult clearIfNotSupported() {
        if (isGoalNotSupported()) {
            return UNSPECIFIED;
        }
        return this;
    }

    public CacheabilityResult markNonCacheable(String reason) {
        // Only an empty or goal-not-supported verdict is replaced; a more specific earlier reason,
        // such as the one from localCacheDisabled, is kept, so the first such reason wins.
        if (isUnspecified() || isGoalNotSupported()) {
            return new CacheabilityResult(CachingDisabledReasonCategory.GOAL_EXECUTION_MARKED_NON_CACHEABLE,
                "Build caching was not enabled for this goal execution because " + reason);
        } else {
            return this;
        }
    }

    public CacheabilityResult withUnsupportedReason(String reason) {
        // Keeps the GOAL_NOT_SUPPORTED category but swaps in the caller's explanation; for
        // example, reason "it forks" gives "Build caching was not supported for this goal because
        // it forks". Other verdicts pass through.
        if (isGoalNotSupported()) {
            return new CacheabilityResult(CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED,
                "Build caching was not supported for this goal because " + reason);
        } else {
            return this;
        }
    }

    public CacheabilityResult orElse(CacheabilityResult other) {
        // UNSPECIFIED.orElse(r) yields r, and any set verdict ignores other, so
        // a.orElse(b).orElse(c) returns the first specified one of the three.
        if (isUnspecified()) {
            return other;
        } else {
            return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CacheabilityResult that = (CacheabilityResult) o;
        // Category is an enum, so == is enough, while reason may be null and needs Objects.equals.
        return category == that.category &&
            Objects.equals(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, reason);
    }
}
