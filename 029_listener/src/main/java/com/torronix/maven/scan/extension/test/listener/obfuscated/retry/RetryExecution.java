/*
 * Runs one retry-wrapped call. The constructor composes the caller's function with each policy
 * executor; execute applies that composite, reports the result to the owning RetryExecutor's
 * handler, and then returns the value or throws the failure. Copies share the cancelled and done
 * flags and the owner thread, and through RetryStatus they share the counters too. When a holder
 * is given, each new copy registers itself in it. Only an execution with no policy counts as root,
 * and a root returns itself instead of being copied.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

final class RetryExecution<R> extends RetryStatus<R>
        implements com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionState<R> {
    private final RetryExecutor<R> policy; // null means root
    private final ExecutionHolder<R> holder;
    private Function<com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionState<R>, com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R>> policyFunction;
    private final Thread ownerThread;
    private final AtomicBoolean cancelled;
    private final AtomicBoolean done;

    RetryExecution(RetryExecutor<R> policy, com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionOptions options, ExecutionHolder<R> holder,
                   Function<com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionState<R>, com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R>> policyFunction) {
        super(policy.policies);
        this.policy = policy;
        this.holder = holder;
        cancelled = new AtomicBoolean();
        done = new AtomicBoolean();
        this.ownerThread = Thread.currentThread();
        // The holder sees the execution as soon as it exists, and the copy constructor does the
        // same, so the holder always points at the newest copy.
        if (holder != null) {
            holder.setExecution(this);
        }

        // Let each policy executor wrap the function, last policy first.
        this.policyFunction = policyFunction;
        // The listeners are already ordered last policy first, so with policies [A, B, C], C wraps
        // the function first and A ends up outermost, running first when execute applies it.
        for (com.torronix.maven.scan.extension.test.listener.obfuscated.policy.AbstractExecutor<R> adapter : listeners) {
            this.policyFunction = adapter.transformResult(this.policyFunction, options);
        }
    }

    private RetryExecution(RetryExecution<R> execution) {
        super(execution);
        policy = execution.policy;
        holder = execution.holder;
        cancelled = execution.cancelled;
        done = execution.done;
        ownerThread = execution.ownerThread;
        if (holder != null) {
            holder.setExecution(this);
        }
    }

    @Override
    public synchronized void onStart() {
        // Starting a root also clears its completion state, so a reused root counts a new attempt.
        if (isRoot()) {
            completed = false;
            lastState = Integer.MIN_VALUE;
            done.set(false);
        }
        super.onStart();
        cancelled.set(true);
    }

    @Override
    public boolean isCompleted() {
        return done.get();
    }

    @Override
    public void setCompleted(boolean completed) {
        cancelled.set(completed);
    }

    private boolean isRoot() {
        return policy == null;
    }

    public RetryExecution<R> copyOrSelf() {
        return isRoot() ? this : new RetryExecution<>(this);
    }

    @SuppressWarnings("unchecked")
    R execute() {
        com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R> result = policyFunction.apply(this);
        // Stores whether the composite reported the result as complete before the listeners see
        // it.
        cancelledFlag = result.isComplete();
        // This is the handler of the RetryExecutor that built this execution; it runs before any
        // failure is thrown, so listeners also see failed results.
        policy.eventHandler.accept(result, this);
        Throwable failure = result.getException();
        // RuntimeExceptions and Errors propagate unchanged; any other throwable is wrapped in
        // RetryException.
        if (failure != null) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            } else if (failure instanceof Error) {
                throw (Error) failure;
            } else {
                throw new RetryException(failure);
            }
        }
        return result.getResult();
    }

    @Override
    public com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionState copy() {
        return copyOrSelf();
    }
}
