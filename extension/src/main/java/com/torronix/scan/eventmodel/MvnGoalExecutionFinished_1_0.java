/*
 * Event payload recording the end of a goal execution: its id, its outcome, an optional origin
 * invocation id, an optional caching-disabled category and reason, and an optional failure id.
 * Only outcome goes through a not-null check, so every other reference may be null.
 */
package com.torronix.scan.eventmodel;

import com.torronix.scan.eventmodel.goal.MvnGoalExecutionCachingDisabledReasonCategory_1;
import com.torronix.scan.eventmodel.goal.MvnGoalExecutionOutcome_1;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalExecutionFinished_1_0 implements EventData {

    public final long id;
    @Nullable
    public final String originBuildInvocationId;
    public final MvnGoalExecutionOutcome_1 outcome;
    // Optional: Null unless caching is disabled.
    @Nullable
    public MvnGoalExecutionCachingDisabledReasonCategory_1 cachingDisabledReasonCategory;
    /**
     * Unlike the other fields here, cachingDisabledReasonCategory and nonCacheableReason are not
     * final, so they can be reassigned after construction.
     */
    @Nullable
    public String nonCacheableReason;
    // Optional: Null unless outcome = failed.
    @Nullable
    public final Long failureId;

    public MvnGoalExecutionFinished_1_0(long id, @Nullable String originBuildInvocationId, MvnGoalExecutionOutcome_1 outcome, @Nullable MvnGoalExecutionCachingDisabledReasonCategory_1 cachingDisabledReasonCategory, @Nullable String nonCacheableReason, @Nullable Long failureId) {
        this.id = id;
        this.originBuildInvocationId = originBuildInvocationId;
        this.outcome = Preconditions.checkNotNull(outcome);
        this.cachingDisabledReasonCategory = cachingDisabledReasonCategory;
        this.nonCacheableReason = nonCacheableReason;
        this.failureId = failureId;
    }

}
