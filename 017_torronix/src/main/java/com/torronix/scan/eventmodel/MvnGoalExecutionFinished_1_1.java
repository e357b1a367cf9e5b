/*
 * Extends the goal-execution-finished event with a nullable, non-final originExecutionTime. The
 * other fields and their checks are inherited.
 */
package com.torronix.scan.eventmodel;

import com.torronix.scan.eventmodel.goal.MvnGoalExecutionCachingDisabledReasonCategory_1;
import com.torronix.scan.eventmodel.goal.MvnGoalExecutionOutcome_1;

@MavenVersion @MavenExtensionVersion
public class MvnGoalExecutionFinished_1_1 extends MvnGoalExecutionFinished_1_0 {
  @Nullable
  public Long originExecutionTime;

  /**
   * The new parameter sits third, between originBuildInvocationId and outcome, not at the end.
   * Positional callers must order their arguments to match, or the two nullable values can be
   * swapped without any error.
   */
  public MvnGoalExecutionFinished_1_1(long id, @Nullable String originBuildInvocationId, @Nullable Long originExecutionTime, MvnGoalExecutionOutcome_1 outcome, @Nullable MvnGoalExecutionCachingDisabledReasonCategory_1 cachingDisabledReasonCategory, @Nullable String nonCacheableReason, @Nullable Long failureId) {
    // The super call runs before originExecutionTime is set, and it applies the non-null check on
    // outcome.
    super(id, originBuildInvocationId, outcome, cachingDisabledReasonCategory, nonCacheableReason, failureId);
    this.originExecutionTime = originExecutionTime;
  }

  @Override
  public String toString() {
    // Lists the added field first, followed by the inherited public fields in their own order.
    return
      "MvnGoalExecutionFinished_1_1{" +
        "originExecutionTime=" + originExecutionTime +
        ", id=" + id +
        ", originBuildInvocationId='" + originBuildInvocationId + '\'' +
        ", outcome=" + outcome +
        ", cachingDisabledReasonCategory=" + cachingDisabledReasonCategory +
        ", nonCacheableReason='" + nonCacheableReason + '\'' +
        ", failureId=" + failureId +
        '}';
  }
}
