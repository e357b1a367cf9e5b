/*
 * Fans out each MavenLifecycleListener callback to a list of listeners taken once from a provider.
 * resolveListeners() must run before any callback, because until then every callback throws
 * IllegalStateException. Callbacks declared with checked exceptions go through forEachListener:
 * the first exception stops the loop and propagates. The rest go through invokeListeners, which
 * logs each listener's failure under the action name and continues with the next listener.
 */
package com.torronix.maven.internal;

import com.google.inject.Provider;
import com.torronix.develocity.agent.maven.lifecycle.listener.MavenLifecycleListener;
import com.torronix.nullability.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.maven.MavenExecutionException;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ListenerBroadcaster implements MavenLifecycleListener {

    private static final Logger logger = LoggerFactory.getLogger(ListenerBroadcaster.class);

    private final Provider<List<MavenLifecycleListener>> listenersProvider;

    /**
     * Volatile so a list resolved on one thread is visible to callbacks on another; it stays null
     * until resolveListeners().
     */
    @Nullable
    private volatile List<MavenLifecycleListener> listeners;

    ListenerBroadcaster(Provider<List<MavenLifecycleListener>> listenersProvider) {
        this.listenersProvider = Objects.requireNonNull(listenersProvider);
    }

    /**
     * Copies the provider's list, so later changes to the provided list do not affect this
     * broadcast order.
     */
    void resolveListeners() {
        this.listeners = new ArrayList<>(this.listenersProvider.get());
    }

    @Override
    public void onInit(EventSpy.Context context) throws Exception {
        this.forEachListener(l -> l.onInit(context));
    }

    @Override
    public void beforeExecutionStarted(@Nullable MavenExecutionRequest request) {
        this.invokeListeners("beforeExecutionStarted", l -> l.beforeExecutionStarted(request));
    }

    @Override
    public void afterSessionStart(MavenSession session) throws MavenExecutionException {
        this.forEachListener(l -> l.afterSessionStart(session));
    }

    @Override
    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        this.forEachListener(l -> l.afterProjectsRead(session));
    }

    @Override
    public void onApiLocked(@Nullable MavenSession session, boolean lateLock) {
        this.invokeListeners("onApiLocked", l -> l.onApiLocked(session, lateLock));
    }

    @Override
    public void onEvent(Object event) throws Exception {
        this.forEachListener(l -> l.onEvent(event));
    }

    @Override
    public void afterSessionEnd(MavenSession session) throws MavenExecutionException {
        this.forEachListener(l -> l.afterSessionEnd(session));
    }

    @Override
    public void afterExecutionFinished(@Nullable MavenExecutionResult result) {
        this.invokeListeners("afterExecutionFinished", l -> l.afterExecutionFinished(result));
    }

    @Override
    public void onClose() {
        this.invokeListeners("onClose", MavenLifecycleListener::onClose);
    }

    /**
     * The generic exception type lets checked exceptions such as MavenExecutionException pass
     * through without wrapping; iteration stops at the first failure.
     */
    private <E extends Exception> void forEachListener(ListenerCallback<E> callback) throws E {
        for (MavenLifecycleListener listener : this.getListeners()) {
            callback.accept(listener);
        }
    }

    /**
     * Catches Throwable, errors included, for each listener separately, so every listener is
     * called even if earlier ones fail.
     */
    private void invokeListeners(String action, ListenerCallback<RuntimeException> callback) {
        this.forEachListener(l -> {
            try {
                callback.accept(l);
            } catch (Throwable t) {
                logger.error("Error executing a '" + action + "' callback", t);
            }
        });
    }

    private List<MavenLifecycleListener> getListeners() {
        List<MavenLifecycleListener> listeners = this.listeners;
        if (listeners == null) {
            throw new IllegalStateException("The Develocity lifecycle listeners have not been resolved yet");
        }
        return listeners;
    }

    private interface ListenerCallback<E extends Exception> {

        void accept(MavenLifecycleListener listener) throws E;

    }

}
