/*
 * Counts goal executions and cache loads, logs a one-line outcome for each loaded or skipped goal,
 * and prints a build summary at the end. Goal starts raise a total, and completions whose result
 * carries an origin build id raise the cached count and add the time saved. The Maven execution
 * request supplies the degree of concurrency used to scale that saving. The summary is written
 * when a MavenExecutionResult event arrives and reads whatever the atomic counters hold then, so
 * it covers only goals reported before it.
 */
package com.torronix.maven.buildcache.logging;

import com.torronix.maven.buildcache.goal.listener.BuildEventListener;
import com.torronix.maven.common.operation.goal.events.ExecutionOutcome;
import com.torronix.maven.common.operation.goal.events.GoalDescriptor;
import com.torronix.maven.common.operation.goal.events.GoalExecutionDescriptor;
import com.torronix.maven.common.operation.goal.events.NonCacheableResult;
import com.torronix.maven.common.logging.ExtensionLogger;
import com.torronix.maven.common.logging.MavenLoggerProvider;
import com.torronix.scan.eventmodel.Nullable;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;

class CacheStatisticsLogger extends BuildEventListener {

    private static final ExtensionLogger LOGGER = MavenLoggerProvider.getLogger("gradle.goal.lifecycle");

    /**
     * Atomic counters let goal callbacks update them without locking when several arrive at once.
     */
    private final AtomicInteger goalCount = new AtomicInteger(0);
    private final AtomicInteger cachedGoalCount = new AtomicInteger(0);

    /**
     * Sum of per-goal savings in milliseconds; a goal whose local load took longer than its
     * original run adds a negative amount and lowers the total.
     */
    private final AtomicLong savedMillis = new AtomicLong(0);

    /**
     * Starts at 1 so the summary divides by 1 if no execution request was seen.
     */
    private final AtomicInteger concurrency = new AtomicInteger(1);

    @Override
    protected void handleEvent(Object event) {
        if (event instanceof MavenExecutionRequest) {
            recordConcurrency((MavenExecutionRequest) event);
        } else if (event instanceof MavenExecutionResult) {
            logStatistics();
        }
    }

    private void recordConcurrency(MavenExecutionRequest event) {
        concurrency.set(event.getDegreeOfConcurrency());
    }

    @Override
    public void onDescriptorStart(GoalDescriptor<?> descriptor) {
        if (descriptor instanceof GoalExecutionDescriptor) {
            countExecution((GoalExecutionDescriptor) descriptor);
        }
    }

    /**
     * The descriptor is not inspected: every started goal execution counts toward the total,
     * whether or not it is later loaded from cache.
     */
    private void countExecution(GoalExecutionDescriptor descriptor) {
        goalCount.incrementAndGet();
    }

    @Override
    public void onDescriptorComplete(GoalDescriptor<?> descriptor, @Nullable Object result, @Nullable Throwable failure, Duration elapsedTime) {
        // Only NonCacheableResult completions are examined, and the descriptor cast assumes such
        // results belong to goal executions.
        if (result instanceof NonCacheableResult) {
            logCacheHit((GoalExecutionDescriptor) descriptor, (NonCacheableResult) result, elapsedTime);
        }
    }

    private void logCacheHit(GoalExecutionDescriptor descriptor, NonCacheableResult result, Duration localExecutionTime) {
        String originBuildId = result.getOriginBuildId();
        // An origin build id marks output loaded from the cache; the origin execution time must
        // then be present, and requireNonNull throws if it is absent.
        if (originBuildId != null) {
            cachedGoalCount.incrementAndGet();
            Duration originExecutionTime = Duration.ofMillis(Objects.requireNonNull(result.getOriginExecutionTime()));
            // For example, an origin run of 5000 ms loaded locally in 1200 ms saves 3800 ms, which
            // is both added to the total and shown in the message.
            Duration timeSaved = originExecutionTime.minus(localExecutionTime);
            savedMillis.addAndGet(timeSaved.toMillis());
            if (timeSaved.isNegative() || timeSaved.isZero()) {
                LOGGER.info("Loaded from the build cache");
            } else {
                LOGGER.info("Loaded from the build cache, saving " + DurationFormatter.format(timeSaved.toMillis()));
            }
        } else if (result.getOutcome() == ExecutionOutcome.SKIPPED) {
            LOGGER.info("Skipped");
        }
    }

    private void logStatistics() {
        int mojosTotal = goalCount.get();
        int mojosFromCache = cachedGoalCount.get();
        int degreeOfConcurrency = concurrency.get();
        // Both divisions truncate: 9500 ms saved with concurrency 4 gives 9 seconds, then 2, hence
        // the "at least" wording in the summary.
        long secondsSaved = savedMillis.get() / 1000 / degreeOfConcurrency;

        // For example, 10 goals with 3 from cache give "10 goals, 7 executed, 3 from cache".
        StringBuilder statistics = new StringBuilder()
            .append(mojosTotal)
            .append(" goals, ")
            .append(mojosTotal - mojosFromCache)
            .append(" executed");
        if (mojosFromCache > 0) {
            statistics.append(", ")
                .append(mojosFromCache)
                .append(" from cache");
        }
        // Savings under one second, including a negative total, are left out; converting whole
        // seconds back to milliseconds drops the sub-second remainder before formatting.
        if (secondsSaved >= 1) {
            statistics
                .append(", saving at least ")
                .append(DurationFormatter.format(secondsSaved * 1000));
        }

        LOGGER.info(statistics.toString());
    }

}
