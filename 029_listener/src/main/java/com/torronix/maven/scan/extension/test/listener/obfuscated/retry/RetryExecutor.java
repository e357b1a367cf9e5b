package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

/**
 * An executor that can be used to run operations with the given policies.
 *
 * @param <R> The result type.
 */
public class RetryExecutor<R> {
    /**
     * executor stays null unless set and is passed through to the execution function.
     */
    private com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionOptions policyOrder = com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionOptions.DEFAULT_CONTEXT;
    private Executor executor;
    final List<? extends Policy<R>> policies;
    /**
     * Volatile, so listeners set on one thread are seen by the thread that runs.
     */
    private volatile com.torronix.maven.scan.extension.test.listener.obfuscated.event.ResultListener<R> onSuccess;
    private volatile com.torronix.maven.scan.extension.test.listener.obfuscated.event.ResultListener<R> onFailure;
    private volatile com.torronix.maven.scan.extension.test.listener.obfuscated.event.ResultListener<R> onComplete;

    RetryExecutor(List<? extends Policy<R>> policies) {
        this.policies = policies;
    }

    /**
     * Runs the supplier with the configured policies and returns its result.
     *
     * @param <T>      The type of {@code R} to supply
     * @param supplier to run
     * @return The result of the supplier.
     */
    public <T extends R> T run(com.torronix.maven.scan.extension.test.listener.obfuscated.function.CheckedSupplier<T> supplier) {
        return runCallable(Functions.toFunction(supplier));
    }

    private <T> T runCallable(
            com.torronix.maven.scan.extension.test.listener.obfuscated.function.CheckedFunction<T, T> callable) {
        // Each run gets a new execution with no holder, so no state carries over between runs.
        return new RetryExecution<>(this, policyOrder, null, Functions.toExecutionFunction(callable, executor)).execute();
    }

    /**
     * onComplete runs only when every result succeeded and onFailure only otherwise. onSuccess
     * runs for every result, whatever the outcome.
     */
    final BiConsumer<com.torronix.maven.scan.extension.test.listener.obfuscated.policy.ExecutionResult<R>, Invocation<R>> eventHandler = (res, state) -> {
        if (onComplete != null && res.isSuccessAll()) {
            onComplete.handle(res, state);
        } else if (onFailure != null && !res.isSuccessAll()) {
            onFailure.handle(res, state);
        }

        if (onSuccess != null) {
            onSuccess.handle(res, state);
        }
    };
}
