/*
 * Records the end of a goal execution: its id, a required outcome, and optional origin invocation
 * id, caching-disabled category, non-cacheable reason and failure id. Only outcome is
 * null-checked. The two caching fields are not final, so they can be reassigned after
 * construction, unlike the rest.
 */
package com.torronix.scan.eventmodel;

import com.torronix.scan.eventmodel.goal.MvnGoalExecutionCachingDisabledReasonCategory_1;
import com.torronix.scan.eventmodel.goal.MvnGoalExecutionOutcome_1;

@MavenVersion @MavenExtensionVersion
public class MvnGoalExecutionFinished_1_0 implements EventData {

    public final long id;
    @Nullable
    public final String originBuildInvocationId;
    public final MvnGoalExecutionOutcome_1 outcome;

    @Nullable
    public MvnGoalExecutionCachingDisabledReasonCategory_1 cachingDisabledReasonCategory;
    @Nullable
    public String nonCacheableReason;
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

    @Override
    public String toString() {
        // String fields are wrapped in quotes even when null. A null nonCacheableReason therefore
        // prints as nonCacheableReason='null', which looks the same as the literal string "null".
        return "MvnGoalExecutionFinished_1_0{" +
            "id=" + id +
            ", originBuildInvocationId='" + originBuildInvocationId + '\'' +
            ", outcome=" + outcome +
            ", cachingDisabledReasonCategory=" + cachingDisabledReasonCategory +
            ", nonCacheableReason='" + nonCacheableReason + '\'' +
            ", failureId=" + failureId +
            '}';
    }
}
