/*
 * Times operations by pairing each OperationRequest with the OperationResult for an equal
 * descriptor and passes the duration to subclasses. A request starts and stores a stopwatch, a
 * result removes and reads it, and any other event goes to onOtherEvent; onEvent is final so
 * subclasses only override the no-op hooks.
 */
package com.torronix.maven.events;

import com.torronix.maven.common.buildcache.spi.OperationDescriptor;
import com.torronix.maven.common.buildcache.spi.OperationRequest;
import com.torronix.maven.common.buildcache.spi.OperationResult;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Stopwatch;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.maven.eventspy.AbstractEventSpy;

public abstract class TimingEventSpy extends AbstractEventSpy {

    private final ConcurrentMap<OperationDescriptor<?>, Stopwatch> stopwatches = new ConcurrentHashMap<>();

    @Override
    public final void onEvent(Object event) {
        if (event instanceof OperationRequest) {
            OperationRequest<?, ?> startedEvent = (OperationRequest<?, ?>) event;
            OperationDescriptor<?> descriptor = startedEvent.getDescriptor();
            // A second request for an equal descriptor replaces the first stopwatch and restarts
            // its timing.
            stopwatches.put(descriptor, Stopwatch.createStarted());
            onTaskStarted(descriptor);
        } else if (event instanceof OperationResult) {
            OperationResult<?, ?> finishedEvent = (OperationResult<?, ?>) event;
            OperationDescriptor<?> descriptor = finishedEvent.getDescriptor();
            // A result without a matching request makes remove return null and throws
            // NullPointerException here; removing also keeps the map from growing with finished
            // operations.
            Duration duration = stopwatches.remove(descriptor).elapsed();
            onTaskFinished(descriptor, finishedEvent.getResult(), finishedEvent.getFailure(), duration);
        } else {
            onOtherEvent(event);
        }
    }

    protected void onTaskStarted(OperationDescriptor<?> descriptor) {}

    protected void onTaskFinished(OperationDescriptor<?> descriptor, Object result, Throwable failure, Duration duration) {}

    protected void onOtherEvent(Object event) {}

}
