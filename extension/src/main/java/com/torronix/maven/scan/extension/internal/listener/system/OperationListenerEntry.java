/*
 * Immutable pairing of a descriptor type with its start and finish callbacks, which the dispatcher
 * matches against each descriptor's class or its supertypes.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

final class OperationListenerEntry<D, R> {
    final Class<D> descriptorType;
    final OperationStartedListener<D> startedListener;
    final OperationFinishedListener<D, R> finishedListener;

    OperationListenerEntry(Class<D> descriptorType, OperationStartedListener<D> started, OperationFinishedListener<D, R> finished) {
        this.descriptorType = descriptorType;
        this.startedListener = started;
        this.finishedListener = finished;
    }
}
