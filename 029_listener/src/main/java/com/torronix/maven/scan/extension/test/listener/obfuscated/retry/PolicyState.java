/*
 * Policy configuration holding a delay, a result, an exception type and a function from a result
 * to a delay, each readable through a getter; the fields are package-private, so only this package
 * sets them.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

import java.time.Duration;

public abstract class PolicyState<R> extends RetryConfig<R> {
    Duration delay;
    R result;
    Class<? extends Throwable> exceptionType;
    com.torronix.maven.scan.extension.test.listener.obfuscated.function.CheckedFunction<R, Duration> resultComparator;

    protected PolicyState() {}

    /**
     * Copies the base state and then these four references; the objects they point to are shared,
     * not cloned.
     */
    protected PolicyState(PolicyState<R> context) {
        super(context);
        delay = context.delay;
        result = context.result;
        exceptionType = context.exceptionType;
        resultComparator = context.resultComparator;
    }

    public Duration getDelay() {
        return delay;
    }

    public com.torronix.maven.scan.extension.test.listener.obfuscated.function.CheckedFunction<R, Duration> getResultComparator() {
        return resultComparator;
    }

    public Class<? extends Throwable> getExceptionType() {
        return exceptionType;
    }

    public R getResult() {
        return result;
    }
}
