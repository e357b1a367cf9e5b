/*
 * Merges Maven lifecycle callbacks, event-spy events and container disposal into one forward-only
 * state machine. That state machine drives the MavenLifecycleListener callbacks and locks API
 * configuration. The usual order is: init; an execution request event moving INITIAL to
 * EXECUTION_STARTED; afterSessionStart storing the session; the SessionStarted event locking the
 * API; the execution result finishing the build; and close or dispose shutting the listeners down
 * once.
 */
package com.torronix.maven.enterprise;

import com.google.inject.Provider;
import com.torronix.maven.common.configuration.BuildScanGate;
import com.torronix.maven.common.lifecycle.DuplicateEventFilter;
import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.maven.extension.api.GradleEnterpriseListener;
import com.torronix.nullability.Nullable;

import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class EnterpriseLifecycleParticipant extends AbstractMavenLifecycleParticipant implements EventSpy, Disposable {

    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseLifecycleParticipant.class);

    /**
     * The ordering of these states reflects the order in which they are entered; transitions only move forward.
     */
    enum State {
        INITIAL,
        EXECUTION_STARTED,
        SESSION_PRESENT,
        API_LOCKED,
        EXECUTION_FINISHED,
        CLOSED
    }

    /**
     * Decides which events pass on. Rejected events are only logged at debug level.
     */
    private final DuplicateEventFilter eventFilter = new DuplicateEventFilter();
    private final Provider<GradleEnterpriseApiImpl> enterpriseApiProvider;
    private final BuildScanGate enablement;

    private final List<MavenLifecycleListener> lifecycleListeners;
    private final Provider<List<GradleEnterpriseListener>> listenersProvider;

    @Nullable
    private MavenSession session;

    /**
     * Volatile so that a state written on one thread is seen by isActive on another. transitionTo
     * refuses backward or repeated moves.
     */
    private volatile State state = State.INITIAL;

    @Inject
    public EnterpriseLifecycleParticipant(
            Provider<GradleEnterpriseApiImpl> gradleEnterpriseApi,
            BuildScanGate enablement,
            List<MavenLifecycleListener> lifecycleListeners,
            Provider<List<GradleEnterpriseListener>> gradleEnterpriseListenersProvider
    ) {
        this.enterpriseApiProvider = gradleEnterpriseApi;
        this.enablement = enablement;
        this.lifecycleListeners = lifecycleListeners;
        this.listenersProvider = gradleEnterpriseListenersProvider;
    }

    @Override
    public void init(Context context) throws Exception {
        // Obtains the API from its provider before any listener's init runs; the result is not
        // kept.
        enterpriseApiProvider.get();

        for (MavenLifecycleListener l : lifecycleListeners) {
            l.init(context);
        }
    }

    @Override
    public void afterSessionStart(MavenSession session) throws MavenExecutionException {
        // Assigned directly rather than through transitionTo, so no ordering check applies here.
        // lockApi later requires the session stored here.
        state = State.SESSION_PRESENT;

        this.session = session;

        for (MavenLifecycleListener l : lifecycleListeners) {
            l.sessionStarted(session);
        }
    }

    @Override
    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        for (MavenLifecycleListener l : lifecycleListeners) {
            l.sessionPrepared(session);
        }
    }

    @Override
    public void afterSessionEnd(MavenSession session) throws MavenExecutionException {
        for (MavenLifecycleListener l : lifecycleListeners) {
            l.sessionEnded(session);
        }
    }

    public void onEvent(Object event) throws Exception {
        if (isActive()) {
            if (eventFilter.accept(event)) {
                // The state must still be INITIAL when an execution request arrives, because
                // transitionTo throws IllegalStateException for any move that is not forward.
                if (event instanceof MavenExecutionRequest) {
                    transitionTo(State.EXECUTION_STARTED);
                    MavenExecutionRequest mavenExecutionRequest = (MavenExecutionRequest) event;
                    for (MavenLifecycleListener l : lifecycleListeners) {
                        l.executionRequested(mavenExecutionRequest);
                    }
                } else if (event instanceof ExecutionEvent) {
                    ExecutionEvent e = (ExecutionEvent) event;
                    if (ExecutionEvent.Type.SessionStarted == e.getType()) {
                        lockApi(false);
                    }
                }

                // locking the API above may have deactivated event processing
                if (isActive()) {
                    for (MavenLifecycleListener l : lifecycleListeners) {
                        l.eventReported(event);
                    }
                }

                // lockApi(true) only does work here if SessionStarted never locked the API.
                // Listeners have already had eventReported and then get executionCompleted before
                // the state moves to EXECUTION_FINISHED and the build scan is finished.
                if (event instanceof MavenExecutionResult) {
                    lockApi(true);

                    for (MavenLifecycleListener l : lifecycleListeners) {
                        l.executionCompleted((MavenExecutionResult) event);
                    }
                    transitionTo(State.EXECUTION_FINISHED);

                    enterpriseApiProvider.get().getBuildScanApi().finishBuild();
                }
            } else {
                String eventType;
                if (event instanceof ExecutionEvent) {
                    eventType = ((ExecutionEvent) event).getType().name();
                } else {
                    eventType = event.getClass().getSimpleName();
                }
                LOG.debug("Already received an event of type '" + eventType + "'. Discarding...");
            }
        }
    }

    @Override
    public void close() throws Exception {
        shutdown(true);
    }

    @Override
    public void dispose() {
        try {
            shutdown(false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing once the state has reached API_LOCKED. Each configure callback runs before the
     * state moves and before the scan and cache APIs are marked started. A failure in one
     * callback, including one caused by a missing session, is logged and the next callback still
     * runs.
     */
    private void lockApi(boolean lateLocking) {
        if (state.ordinal() < State.API_LOCKED.ordinal()) {
            List<GradleEnterpriseListener> gradleEnterpriseListeners = listenersProvider.get();
            for (GradleEnterpriseListener l : gradleEnterpriseListeners) {
                try {
                    l.configure(enterpriseApiProvider.get(), Objects.requireNonNull(session));
                } catch (Exception e) {
                    LOG.error("Error executing a GradleEnterpriseListener callback", e);
                }
            }

            transitionTo(State.API_LOCKED);

            enterpriseApiProvider.get().getBuildScanApi()
                    .markSessionStarted();
            enterpriseApiProvider.get().getBuildCacheApi()
                    .markStarted();

            // From API_LOCKED on, isActive depends on enablement, so sessionLocking reaches
            // listeners only while enablement allows it.
            if (isActive()) {
                for (MavenLifecycleListener l : lifecycleListeners) {
                    l.sessionLocking(Objects.requireNonNull(session), lateLocking);
                }
            }
        }
    }

    private void shutdown(boolean alsoLock) throws Exception {
        if (alsoLock) {
            lockApi(true);
        }

        // The CLOSED check means a second close or dispose skips the listener close calls.
        if (state.ordinal() < State.CLOSED.ordinal()) {
            transitionTo(State.CLOSED);

            for (MavenLifecycleListener l : lifecycleListeners) {
                l.close();
            }
        }
    }

    private void transitionTo(State newState) {
        // Equal ordinals are rejected too. For example, EXECUTION_FINISHED to CLOSED passes, but
        // CLOSED to CLOSED throws.
        if (newState.ordinal() <= state.ordinal()) {
            throw new IllegalStateException("Unexpected state transition from " + state + " to " + newState);
        }
        state = newState;
    }

    private boolean isActive() {
        // Once the API is locked, events are only processed while enablement allows it
        return state.ordinal() < State.API_LOCKED.ordinal() || enablement.isEnabled();
    }

}
