package com.torronix.maven.common.buildcache.spi;

/**
 * A request to perform a cache operation.
 *
 * @param <D> the type of the descriptor expected to be passed to the request
 * @param <R> the type of expected result
 */
public class OperationRequest<D extends OperationDescriptor<R>, R> {

    /**
     * The type bound ties D to its result type R, so a request's result type follows from its
     * descriptor.
     */
    private final D descriptor;

    public OperationRequest(D descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * The descriptor of the operation.
     */
    public D getDescriptor() {
        return descriptor;
    }

}
