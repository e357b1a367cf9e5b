/*
 * Keeps the bookkeeping for one retry run: when attempts started, how many attempts and executions
 * were counted, and the last recorded result. The first constructor turns the policies into
 * executors, starting with the last policy. The copy constructor makes a status that shares the
 * executors, the counters, the first-attempt time and the state reference with the status it
 * copies. A copy starts with its own started and completed flags cleared, and it keeps the copied
 * status's last result as a fallback. Within each status, onStart stamps the attempt time once,
 * and recordResult or onComplete counts the attempt once.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

import com.torronix.maven.scan.extension.test.listener.obfuscated.util.Preconditions;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class RetryStatus<R> implements com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionHandler<R> {
    /**
     * Executors in reverse policy order; RetryExecution wraps the function with them in this same
     * order.
     */
    final List<com.torronix.maven.scan.extension.test.listener.obfuscated.policy.AbstractExecutor<R>> listeners;
    private volatile Instant firstAttemptTime; // When the first execution attempt started
    private final AtomicInteger attempts; // The number of attempts
    private final AtomicInteger executions; // The number of executions
    /**
     * Shared by all copies; each new copy sets it to itself, so it points at the most recently
     * constructed status.
     */
    private final AtomicReference<com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionHandler<R>> stateRef; // A reference to linked states
    private final com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R> initialResult;
    volatile com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R> lastResult; // The last result from execution attempts
    private volatile Instant lastAttemptTime; // When the last execution attempt started
    /**
     * Starts at Integer.MIN_VALUE, and at that value accept returns false for every executor.
     */
    volatile int lastState = Integer.MIN_VALUE;
    private volatile boolean started;
    /**
     * Root RetryExecution.onStart resets it to false, so the next attempt can be counted.
     */
    volatile boolean completed; // Whether the current attempt has been counted
    volatile boolean cancelledFlag;

    RetryStatus(List<? extends Policy<R>> policies) {
        listeners = new ArrayList<>(policies.size());
        attempts = new AtomicInteger();
        executions = new AtomicInteger();
        stateRef = new AtomicReference<>(this);
        initialResult = null;

        // Create the executors starting with the last policy
        int index = 0;
        // Example: policies [A, B, C] give listeners [C at index 0, B at 1, A at 2]; a null entry
        // fails checkNotNull.
        final ListIterator<? extends Policy<R>> iterator = policies.listIterator(policies.size());
        while (iterator.hasPrevious()) {
            com.torronix.maven.scan.extension.test.listener.obfuscated.policy.AbstractExecutor<R> executor = Preconditions
                    .checkNotNull(iterator.previous(), "policies")
                    .toExecutor(index++);
            listeners.add(executor);
        }
    }

    RetryStatus(RetryStatus<R> execution) {
        listeners = execution.listeners;
        firstAttemptTime = execution.firstAttemptTime;
        attempts = execution.attempts;
        executions = execution.executions;
        stateRef = execution.stateRef;
        stateRef.set(this);
        // The copied status's last result, used by getLastFailure and getLastResult until this
        // copy records a result of its own.
        initialResult = execution.lastResult;
    }

    public com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R> getLastResultHolder() {
        return this.lastResult;
    }

    @Override
    public synchronized void onStart() {
        if (!started) {
            lastAttemptTime = Instant.now();
            if (firstAttemptTime == null) {
                firstAttemptTime = lastAttemptTime;
            }
            started = true;
        }
    }

    @Override
    public synchronized void onComplete() {
        if (!completed) {
            attempts.incrementAndGet();
            completed = true;
        }
    }

    /**
     * Ignored unless onStart has run and the attempt is not yet counted. Example: on a fresh
     * status, onStart then recordResult(r) gives attempts 1, executions 1 and lastResult r, and a
     * second recordResult changes nothing.
     */
    public synchronized void recordResult(
            com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R> result) {
        if (started && !completed) {
            onComplete();
            executions.incrementAndGet();
            lastResult = result;
        }
    }

    @Override
    public boolean accept(com.torronix.maven.scan.extension.test.listener.obfuscated.policy.AbstractExecutor<R> executor) {
        return lastState > executor.getMaxAttempts();
    }

    @Override
    public Object getValue() {
        // Returns the AtomicReference itself, not the status it holds.
        return stateRef;
    }

    @Override
    public Duration getElapsedTime() {
        // Zero until some onStart has stamped the first attempt.
        return firstAttemptTime == null ? Duration.ZERO : Duration.between(firstAttemptTime, Instant.now());
    }

    @Override
    public int getAttemptCount() {
        return attempts.get();
    }

    @Override
    public <T extends Throwable> T getLastFailure() {
        final com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R> holder = lastResult != null ? lastResult : initialResult;
        return holder == null ? null : (T) holder.getException();
    }

    @Override
    public R getLastResult() {
        final com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R> holder = lastResult != null ? lastResult : initialResult;
        return holder == null ? null : holder.getResult();
    }

    @Override
    public boolean isRetry() {
        // Counts earlier attempts: with one attempt counted, this is false once the current
        // attempt is counted and true while the current attempt is still open.
        return attempts.get() > (completed ? 1 : 0);
    }

    @Override
    public String toString() {
        return "[attempts=" + attempts + ", executions=" + executions + ", lastResult=" + getLastResult() + ", lastException=" + getLastFailure() + ']';
    }
}
