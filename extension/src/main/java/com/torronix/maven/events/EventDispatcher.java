/*
 * Sends events to every injected Maven EventSpy and wraps operations in a request event and a
 * result event. run dispatches an OperationRequest, applies the action to a fresh ResultHolder,
 * then dispatches an OperationResult with whatever the action set, adding the exception if it
 * threw; execute is the void form of run.
 */
package com.torronix.maven.events;

import com.torronix.maven.common.buildcache.spi.OperationDescriptor;
import com.torronix.maven.common.buildcache.spi.OperationRequest;
import com.torronix.maven.common.buildcache.spi.OperationResult;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.logging.ScanLog;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Preconditions;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.eventspy.EventSpy;

@Singleton
public class EventDispatcher {
    private final static ScanLog LOG = MavenLoggers.getLogger(EventDispatcher.class);

    private final List<EventSpy> spies;

    @Inject
    public EventDispatcher(List<EventSpy> spies) {
        this.spies = spies;
    }

    public void dispatch(Object event) {
        // A null event throws NullPointerException here, before any spy sees it.
        Preconditions.checkNotNull(event);

        for (EventSpy spy : spies) {
            try {
                spy.onEvent(event);
            } catch (Exception e) {
                notifyFailure(spy, e);
            }
        }
    }

    private void notifyFailure(EventSpy spy, Throwable e) {
        LOG.warn("Failed to notify spy " + spy.getClass().getName() + ": " + e.getMessage(), e);
    }

    public <D extends OperationDescriptor<R>, R> void execute(D descriptor, Consumer<ResultHolder<R>> action) {
        run(descriptor, context -> {
            action.accept(context);
            return null;
        });
    }

    public <T, D extends OperationDescriptor<R>, R> T run(D descriptor, Function<ResultHolder<R>, T> action) {
        ResultHolder<R> context = new ResultHolder<>();
        try {
            dispatch(new OperationRequest<>(descriptor));
            T result = action.apply(context);
            dispatch(new OperationResult<>(descriptor, context.result, null));
            return result;
        } catch (Exception e) {
            // Only Exception reaches here, so an Error thrown by the action sends no result event;
            // the result holds any value set before the failure, or null if set was never called.
            dispatch(new OperationResult<>(descriptor, context.result, e));
            throw e;
        }
    }

    public static class ResultHolder<T> {
        private T result;

        public void set(T result) {
            this.result = result;
        }
    }
}
