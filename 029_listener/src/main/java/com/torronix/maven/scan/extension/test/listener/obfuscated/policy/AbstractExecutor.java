/*
 * Wraps one execution step so that each result it yields is sorted into a handled (failure) path
 * or a completed (success) path, then passed to the matching listener. wrapExecution returns a
 * function that first asks peekResult for a ready result; only when there is none does it run the
 * delegate and pass its output to execute. execute calls onComplete on the handler, lets
 * shouldHandle choose the path, and gives subclasses the hooks transformResult and onResult. The
 * listeners are built once from the base policy's config.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.policy;

import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Invocation;
import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Policy;
import com.torronix.maven.scan.extension.test.listener.obfuscated.event.ResultListener;

import java.util.function.Function;

public abstract class AbstractExecutor<R> {

    private final int maxAttempts;
    private final ResultPolicy<R> policy;
    private final ResultListener<R> successListener;
    private final ResultListener<R> failureListener;

    protected AbstractExecutor(Policy<R> basePolicy, int maxAttempts) {
        this.maxAttempts = maxAttempts;
        // The policy is kept only when the base policy is a ResultPolicy; otherwise it stays null
        // and shouldHandle falls back to exception checks alone.
        this.policy = basePolicy instanceof ResultPolicy ? (ResultPolicy<R>) basePolicy : null;
        this.successListener = ResultListener.of(basePolicy.getConfig().getSuccessListener());
        this.failureListener = ResultListener.of(basePolicy.getConfig().getFailureListener());
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * Subclasses may return a ready result here; the default null makes wrapExecution always run
     * the delegate.
     */
    protected ExecutionResult<R> peekResult() {
        return null;
    }

    public Function<ExecutionState<R>, ExecutionResult<R>> wrapExecution(Function<ExecutionState<R>, ExecutionResult<R>> delegate, ExecutionOptions options) {
        return state -> {
            ExecutionResult<R> result = peekResult();
            if (result != null) {
                // On this path execute is skipped, so no listener fires and onComplete is not
                // called; only onStart runs.
                state.onStart();
                return result;
            } else {
                return execute(state, delegate.apply(state));
            }
        };
    }

    public ExecutionResult<R> execute(ExecutionHandler<R> context, ExecutionResult<R> result) {
        context.onComplete();
        // The handler is told of completion before the result is sorted, on both paths.
        if (shouldHandle(result)) {
            // The result is marked non-success before the subclass hook sees it, and the failure
            // listener then gets whatever the hook returns.
            result = transformResult(context, result.asNonSuccess());
            notifyFailureListener(result, context);
        } else {
            // This forces complete and success to true but keeps successAll; onResult and the
            // success listener see the forced result.
            result = result.asComplete();
            onResult(result);
            notifySuccessListener(result, context);
        }
        return result;
    }

    protected boolean shouldHandle(ExecutionResult<R> result) {
        // Non-results are never handled, so they always take the success path.
        if (result.isNonResult()) {
            return false;
        }

        if (policy != null) {
            return policy.shouldRetry(result.getResult(), result.getException());
        } else {
            // Without a ResultPolicy, a result carrying an exception is handled and a plain value,
            // even null, is completed.
            return result.getException() != null;
        }
    }

    protected void onResult(ExecutionResult<R> result) {}

    protected ExecutionResult<R> transformResult(Invocation<R> invocation, ExecutionResult<R> result) {
        return result;
    }

    private void notifySuccessListener(ExecutionResult<R> result, Invocation<R> invocation) {
        // Either listener may be null, and it also stays silent when the result is not complete,
        // for example when transformResult returned an incomplete result.
        if (successListener != null && result.isComplete()) {
            successListener.handle(result, invocation);
        }
    }

    private void notifyFailureListener(ExecutionResult<R> result, Invocation<R> invocation) {
        if (failureListener != null && result.isComplete()) {
            failureListener.handle(result, invocation);
        }
    }
}
