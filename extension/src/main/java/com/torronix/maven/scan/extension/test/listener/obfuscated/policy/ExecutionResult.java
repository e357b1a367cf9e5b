/*
 * Immutable outcome of one execution: a value or an exception, plus flags for non-result,
 * completion, success and cumulative success, and a delay in nanoseconds. The factories create
 * complete results, and the as and with methods return this when nothing would change, or else a
 * new instance. Equality and hashing look only at the value and the exception.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.policy;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public final class ExecutionResult<R> {
    private static final CompletableFuture<?> COMPLETED = CompletableFuture.completedFuture(null);
    private static final ExecutionResult<?> EMPTY = new ExecutionResult<>(null, null, true, 0, true, true, true);

    private final R result;
    private final Throwable exception;
    private final boolean nonResult;
    private final long delayNanos;
    private final boolean complete;
    private final boolean success;
    /**
     * Boxed so that null can mean "not yet known": isSuccessAll reads null as false, and withDelay
     * then uses the new success flag alone.
     */
    private final Boolean successAll;

    private ExecutionResult(R result, Throwable exception, boolean nonResult, long delayNanos, boolean complete, boolean success, Boolean successAll) {
        this.nonResult = nonResult;
        this.result = result;
        this.exception = exception;
        this.delayNanos = delayNanos;
        this.complete = complete;
        this.success = success;
        this.successAll = successAll;
    }

    public static <R> ExecutionResult<R> ofResult(R result) {
        return new ExecutionResult<>(result, null, false, 0, true, true, true);
    }

    public static <R> ExecutionResult<R> ofException(Throwable exception) {
        // Exception results are complete but not successful.
        return new ExecutionResult<>(null, exception, false, 0, true, false, false);
    }

    public R getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }

    public long getDelayNanos() {
        return delayNanos;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isNonResult() { return nonResult; }

    public boolean isSuccess() { return success; }

    public ExecutionResult<R> asNonSuccess() {
        if (!success) {
            return this;
        } else {
            // E.g. ofResult(5).asNonSuccess() keeps value 5 and complete true, with success and
            // successAll false.
            return new ExecutionResult<>(result, exception, nonResult, delayNanos, complete, false, false);
        }
    }

    public ExecutionResult<R> asComplete() {
        if (complete && success) {
            return this;
        } else {
            // successAll is kept as is, so a result first marked non-success keeps successAll
            // false even though success becomes true here.
            return new ExecutionResult<>(result, exception, nonResult, delayNanos, true, true, successAll);
        }
    }

    public ExecutionResult<R> withDelay(long delayNanos, boolean complete, boolean success) {
        // When all three match, this is returned and successAll is not recomputed.
        if (this.delayNanos == delayNanos && this.complete == complete && this.success == success) {
            return this;
        } else {
            // Cumulative success can only fall: e.g. successAll true with success false gives
            // false, and once false it stays false.
            return new ExecutionResult<>(result, exception, nonResult, delayNanos, complete, success, successAll == null ? success : success && successAll);
        }
    }

    public boolean isSuccessAll() {
        return successAll != null && successAll;
    }

    @Override
    public String toString() {
        return "[result=" + result + ", exception=" + exception +
                ", nonResult=" + nonResult + ", delayNanos=" + delayNanos + ", complete=" + complete + ", success=" + success + ", successAll=" + successAll + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExecutionResult<?> that = (ExecutionResult<?>) o;
        // The flags are ignored, so ofResult(x) equals ofResult(x).asNonSuccess(); hashCode uses
        // the same two fields.
        return Objects.equals(result, that.result) && Objects.equals(exception, that.exception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(result, exception);
    }
}
