/*
 * Lifecycle marks plus a publishing rule: publish while in-progress is pending, or when finished
 * is pending and the build had failures.
 */
package com.torronix.scan.plugin.internal.config;

public interface PublishDecision {

    void markCaptured();

    void markInProgress();

    void markFinished();

    void markFailed();

    boolean isCaptured();

    boolean isInProgressPending();

    boolean isFinishedPending();

    default boolean shouldPublish(boolean hasFailures) {
        return isInProgressPending() || (isFinishedPending() && hasFailures);
    }

}
