/*
 * Counts goal executions and cache hits during a Maven build, and logs a line per loaded or
 * skipped goal plus a final summary. Start events with ExecuteGoalDetails raise the goal count.
 * Finish events with an ExecuteGoalResult are checked for an origin build id, which marks a cache
 * hit and adds the time saved. The execution request supplies the thread count used to scale the
 * saved time, and the execution result triggers the summary. The counters are atomic so updates
 * from several threads are not lost.
 */
package com.torronix.maven.cache.stats;

import com.torronix.enterprise.util.time.Durations;
import com.torronix.maven.common.lifecycle.MavenExecutionListener;
import com.torronix.maven.common.logging.MavenLogger;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.operations.goal.ExecuteGoalDetails;
import com.torronix.maven.common.operations.goal.ExecuteGoalResult;
import com.torronix.nullability.Nullable;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Singleton;

import org.shared.core.operations.BuildOperationDescriptor;
import org.shared.core.operations.OperationFinishEvent;
import org.shared.core.operations.OperationStartEvent;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;

@Singleton
class CacheStatisticsListener implements CacheEventListener, MavenExecutionListener {

    private static final MavenLogger logger = MavenLoggers.getLogger("gradle.goal.lifecycle");

    private final AtomicInteger goalCount = new AtomicInteger(0);
    private final AtomicInteger cacheHitCount = new AtomicInteger(0);
    private final AtomicLong savedMillis = new AtomicLong(0);
    /**
     * Starts at 1, so the summary divides by a nonzero value even when no request arrives.
     */
    private final AtomicInteger degreeOfConcurrency = new AtomicInteger(1);

    @Override
    public void onBuildOperationStarted(BuildOperationDescriptor buildOperation, OperationStartEvent startEvent) {
        if (buildOperation.getDetails() instanceof ExecuteGoalDetails) {
            countGoal();
        }
    }

    @Override
    public void onBuildOperationFinished(BuildOperationDescriptor buildOperation, OperationFinishEvent finishEvent) {
        if (finishEvent.getResult() instanceof ExecuteGoalResult) {
            recordCacheHit((ExecuteGoalResult) finishEvent.getResult(), Duration.between(Instant.ofEpochMilli(finishEvent.getStartTime()), Instant.ofEpochMilli(finishEvent.getEndTime())));
        }
    }

    @Override
    public void onExecutionRequest(@Nullable MavenExecutionRequest mavenExecutionRequest) {
        if (mavenExecutionRequest != null) {
            degreeOfConcurrency.set(mavenExecutionRequest.getDegreeOfConcurrency());
        }
    }

    private void countGoal() {
        goalCount.incrementAndGet();
    }

    private void recordCacheHit(ExecuteGoalResult result, Duration duration) {
        String originBuildId = result.getOriginBuildId();
        if (originBuildId != null) {
            cacheHitCount.incrementAndGet();
            // requireNonNull throws if a hit carries no origin execution time.
            Duration originExecutionTime = Duration.ofMillis(Objects.requireNonNull(result.getOriginExecutionTime()));
            // Saved time is the origin run time minus this load's duration. It can be negative and
            // is still added to the total, but only a positive value is printed per goal.
            Duration timeSaved = originExecutionTime.minus(duration);
            savedMillis.addAndGet(timeSaved.toMillis());
            if (Durations.isPositive(timeSaved)) {
                logger.log("Loaded from the build cache, saving " + DurationFormatter.formatMillis(timeSaved.toMillis()));
            } else {
                logger.log("Loaded from the build cache");
            }
        } else if (result.getOutcome() == ExecuteGoalResult.Outcome.SKIPPED) {
            logger.log("Skipped");
        }
    }

    @Override
    public void onExecutionResult(@Nullable MavenExecutionResult mavenExecutionResult) {
        int mojosTotal = goalCount.get();
        int mojosFromCache = cacheHitCount.get();
        int degreeOfConcurrency = this.degreeOfConcurrency.get();
        // Uses integer division at each step. For example, 7,500 ms saved with 2 threads gives
        // 7500/1000 = 7, then 7/2 = 3 seconds. A negative total prints no saving.
        long secondsSaved = (savedMillis.get() / 1000 / degreeOfConcurrency);

        // For example, 10 goals with 4 hits logs "10 goals, 6 executed, 4 from cache".
        StringBuilder statistics = new StringBuilder()
                .append(mojosTotal)
                .append(" goals, ")
                .append(mojosTotal - mojosFromCache)
                .append(" executed");
        if (mojosFromCache > 0) {
            statistics
                    .append(", ")
                    .append(mojosFromCache)
                    .append(" from cache");
        }
        // The saving is converted back to whole seconds, so 3 prints as "3s" once trimmed.
        if (secondsSaved >= 1) {
            statistics
                    .append(", saving at least ")
                    .append(DurationFormatter.formatMillis(secondsSaved * 1000));
        }
        logger.log(statistics.toString());
    }

}
