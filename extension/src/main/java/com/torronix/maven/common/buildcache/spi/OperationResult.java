/*
 * Pairs an operation descriptor with either its typed result or a failure. The generic bound ties
 * the result type to the one declared by the descriptor.
 */
package com.torronix.maven.common.buildcache.spi;

/**
 * The result of a cache operation.
 */
public class OperationResult<D extends OperationDescriptor<R>, R> {

    private final D descriptor;
    private final R result;
    /**
     * The constructor does not enforce that only one of result and failure is set; both are stored
     * as given.
     */
    private final Throwable failure;

    public OperationResult(D descriptor, R result, Throwable failure) {
        this.descriptor = descriptor;
        this.result = result;
        this.failure = failure;
    }

    /**
     * The descriptor of the operation.
     */
    public D getDescriptor() {
        return descriptor;
    }

    public R getResult() {
        return result;
    }

    public Throwable getFailure() {
        return failure;
    }
}
