/*
 * Tracks a build's lifecycle with four flags that are only ever set, never cleared. The flags are
 * volatile, so a flag set on one thread is seen by others. A stage counts as pending while its
 * flag is set and the scan is neither captured nor failed.
 */
package com.torronix.scan.plugin.internal.config;

public final class LifecycleState implements PublishDecision {

    private volatile boolean captured;
    private volatile boolean inProgress;
    private volatile boolean finished;
    private volatile boolean failed;

    @Override
    public void markCaptured() {
        this.captured = true;
    }

    @Override
    public void markInProgress() {
        this.inProgress = true;
    }

    @Override
    public void markFinished() {
        this.finished = true;
    }

    @Override
    public void markFailed() {
        this.failed = true;
    }

    @Override
    public boolean isCaptured() {
        return captured;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean isInProgressPending() {
        // Example: inProgress set with captured and failed clear gives true; marking failed
        // afterwards turns it false.
        return isInProgress() && !isCapturedOrFailed();
    }

    @Override
    public boolean isFinishedPending() {
        return isFinished() && !isCapturedOrFailed();
    }

    private boolean isCapturedOrFailed() {
        return isCaptured() || isFailed();
    }
}
