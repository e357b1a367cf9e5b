/*
 * Describes whether a goal execution may use the build cache, and if not, gives a reason category
 * and a readable message. Factory methods build the non-cacheable variants, while the single
 * CACHEABLE instance, with both fields null, stands for success. Callers fold several checks with
 * the combinators: orElse keeps the first failure, markNonCacheable and markUnsupportedGoal
 * replace a result only in specific states, and ignoreUnsupportedGoal turns an unsupported-goal
 * result back into cacheable.
 */
package com.torronix.maven.cache.key;

import com.torronix.maven.common.caching.model.CachingDisabledReasonCategory;
import com.torronix.nullability.Nullable;

import java.util.Objects;

public class Cacheability {

    public static Cacheability unsupportedGoal(String goal) {
        return new Cacheability(CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED,
                "Build caching was not enabled for this goal execution because the '" + goal + "' goal was not supported.");
    }

    public static Cacheability cachingDisabled() {
        return new Cacheability(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER,
                "Neither the local or remote build cache were enabled in the configuration of the build.");
    }

    public static Cacheability localCacheDisabled() {
        return new Cacheability(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER,
                "Local build cache was not enabled in the configuration of the build.");
    }

    public static Cacheability remoteCacheDisabled() {
        return new Cacheability(CachingDisabledReasonCategory.BUILD_CACHE_DISABLED_BY_USER,
                "Remote build cache was not enabled in the configuration of the build.");
    }

    public static Cacheability nonCleanBuild() {
        return new Cacheability(CachingDisabledReasonCategory.NON_CLEAN_BUILD,
                "Build caching was not enabled due to the build not being a clean build. " +
                "Include the 'clean' phase when running the build to enable build caching.");
    }

    public static Cacheability noGradleEnterpriseServer() {
        return new Cacheability(CachingDisabledReasonCategory.NO_GE_SERVER_CONFIGURED,
                "Build caching requires a Gradle Enterprise server and none was specified.");
    }

    public static Cacheability offlineBuild() {
        return new Cacheability(CachingDisabledReasonCategory.OFFLINE_BUILD,
            "Build caching was not enabled due to the build running offline.");
    }

    public static Cacheability notEntitledForMaven() {
        return new Cacheability(CachingDisabledReasonCategory.NOT_ENTITLED,
                "The Gradle Enterprise installation did not allow Maven build caching.");
    }

    public static Cacheability notEntitledForLocalCache() {
        return new Cacheability(CachingDisabledReasonCategory.NOT_ENTITLED,
                "The Gradle Enterprise installation did not allow use of a local build cache.");
    }

    public static Cacheability notEntitledForRemoteCache() {
        return new Cacheability(CachingDisabledReasonCategory.NOT_ENTITLED,
                "The Gradle Enterprise installation did not allow use of a remote build cache.");
    }

    /**
     * The reason is stored as given, so a null argument leaves the message null even though the
     * category is set.
     */
    public static Cacheability unknownEntitlements(String reason) {
        return new Cacheability(CachingDisabledReasonCategory.UNKNOWN_ENTITLEMENTS, reason);
    }

    public static Cacheability nonCacheableGoal(String reason) {
        return new Cacheability(CachingDisabledReasonCategory.GOAL_EXECUTION_MARKED_NON_CACHEABLE,
                "Build caching was not enabled for this goal execution because " + reason);
    }

    public static Cacheability cacheable() {
        return CACHEABLE;
    }

    public static Cacheability unexpectedError() {
        return new Cacheability(CachingDisabledReasonCategory.UNKNOWN,
                "Build caching was not enabled for this goal execution because of an unexpected error.");
    }

    /**
     * Shared instance whose identity, not its null fields, marks the cacheable state. It is the
     * only instance that the shown code builds with two nulls.
     */
    private static final Cacheability CACHEABLE = new Cacheability(null, null);

    @Nullable
    private final CachingDisabledReasonCategory disabledReasonCategory;

    @Nullable
    private final String nonCacheableReason;

    private Cacheability(@Nullable CachingDisabledReasonCategory cachingDisabledReasonCategory, @Nullable String nonCacheableReason) {
        this.disabledReasonCategory = cachingDisabledReasonCategory;
        this.nonCacheableReason = nonCacheableReason;
    }

    /**
     * Compares by identity with the shared instance rather than by equals.
     */
    public boolean isCacheable() {
        return this == CACHEABLE;
    }

    private boolean isUnsupportedGoal() {
        return disabledReasonCategory == CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED;
    }

    @Nullable
    public CachingDisabledReasonCategory getDisabledReasonCategory() {
        return disabledReasonCategory;
    }

    @Nullable
    public String getNonCacheableReason() {
        return nonCacheableReason;
    }

    /**
     * Lets a caller treat goal-not-supported as cacheable. For example,
     * unsupportedGoal("x").ignoreUnsupportedGoal() yields CACHEABLE, while any other failure is
     * returned unchanged.
     */
    public Cacheability ignoreUnsupportedGoal() {
        if (isUnsupportedGoal()) {
            return CACHEABLE;
        } else {
            return this;
        }
    }

    /**
     * Overrides only cacheable and unsupported-goal results, so a reason such as cachingDisabled()
     * or offlineBuild() survives. For example, cacheable().markNonCacheable("r") gives a
     * GOAL_EXECUTION_MARKED_NON_CACHEABLE result whose message ends with "because r".
     */
    public Cacheability markNonCacheable(String reason) {
        if (isCacheable() || isUnsupportedGoal()) {
            return new Cacheability(CachingDisabledReasonCategory.GOAL_EXECUTION_MARKED_NON_CACHEABLE,
                    "Build caching was not enabled for this goal execution because " + reason);
        } else {
            return this;
        }
    }

    /**
     * Only rewrites the message of an existing unsupported-goal result. A cacheable result stays
     * cacheable, and other failures are kept as they are.
     */
    public Cacheability markUnsupportedGoal(String reason) {
        if (isUnsupportedGoal()) {
            return new Cacheability(CachingDisabledReasonCategory.GOAL_NOT_SUPPORTED,
                    "Build caching was not supported for this goal because " + reason);
        } else {
            return this;
        }
    }

    /**
     * Chains checks so that the first non-cacheable result wins: a.orElse(b) is b when a is
     * cacheable, and a otherwise.
     */
    public Cacheability orElse(Cacheability other) {
        if (isCacheable()) {
            return other;
        } else {
            return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cacheability that = (Cacheability) o;
        // Equality uses category and message only, so two separately made unsupportedGoal("x")
        // results are equal, while isCacheable still goes by identity.
        return disabledReasonCategory == that.disabledReasonCategory && Objects.equals(nonCacheableReason, that.nonCacheableReason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledReasonCategory, nonCacheableReason);
    }
}
