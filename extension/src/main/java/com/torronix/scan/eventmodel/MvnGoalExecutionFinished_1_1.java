/*
 * Extends the goal-finished event with an optional originExecutionTime, which is passed third to
 * the constructor but stored only after the parent constructor has set the inherited fields.
 */
package com.torronix.scan.eventmodel;

import com.torronix.scan.eventmodel.goal.MvnGoalExecutionCachingDisabledReasonCategory_1;
import com.torronix.scan.eventmodel.goal.MvnGoalExecutionOutcome_1;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalExecutionFinished_1_1 extends MvnGoalExecutionFinished_1_0 {

    /**
     * Not final and nullable, so it can be left null or assigned later.
     */
    @Nullable
    public Long originExecutionTime;

    public MvnGoalExecutionFinished_1_1(long id, @Nullable String originBuildInvocationId, @Nullable Long originExecutionTime, MvnGoalExecutionOutcome_1 outcome, @Nullable MvnGoalExecutionCachingDisabledReasonCategory_1 cachingDisabledReasonCategory, @Nullable String nonCacheableReason, @Nullable Long failureId) {
        // Parameter order differs from the parent: originExecutionTime sits between
        // originBuildInvocationId and outcome, so it is left out of this super call.
        super(id, originBuildInvocationId, outcome, cachingDisabledReasonCategory, nonCacheableReason, failureId);
        this.originExecutionTime = originExecutionTime;
    }

}
