/*
 * Fluent setup of the start and finish callbacks for one registered descriptor type.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

public interface CacheOperationListenerBuilder<D, R> {
    CacheOperationListenerBuilder<D, R> withStartedListener(OperationStartedListener<D> listener);

    CacheOperationListenerBuilder<D, R> withFinishedListener(OperationFinishedListener<D, R> listener);
}
