/*
 * Collects listeners and, when the settings-finalized callback fires, hands them to the worker
 * together with one timestamp read from the clock at that moment. After a notification that had
 * listeners, the set is dropped, so later addListener or notification calls fail the state check
 * in getListeners. A notification with no listeners leaves the set in place and registration stays
 * open.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.check.Preconditions;
import com.torronix.nullability.Nullable;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.maven.execution.MavenSession;

/**
 * Notifies the registered listeners once the settings have been finalized.
 * Listeners can only be registered until the first notification.
 */
@Singleton
public class FinalizedSettingsNotifier implements com.torronix.maven.common.lifecycle.SettingsFinalizedCallback {

    private final com.torronix.scan.plugin.internal.worker.Worker buildScanService;
    private final com.torronix.scan.plugin.internal.time.clock.Clock clock;
    /**
     * Identity-based set: the same instance is kept once, but distinct equal instances are all
     * kept. Null means listeners have already been notified.
     */
    @Nullable
    private Set<FinalizedSettingsListener> listeners = Collections.newSetFromMap(new IdentityHashMap<>());

    @Inject
    public FinalizedSettingsNotifier(com.torronix.scan.plugin.internal.worker.Worker worker, com.torronix.scan.plugin.internal.time.clock.Clock clock) {
        this.buildScanService = worker;
        this.clock = clock;
    }

    /**
     * The session and lateLocking arguments are not used; only the current time is passed on.
     */
    @Override
    public void onSettingsFinalized(@Nullable MavenSession session, boolean lateLocking) {
        notifyListeners(clock.now());
    }

    private void notifyListeners(com.torronix.scan.plugin.internal.time.clock.Timestamp timestamp) {
        Iterator<FinalizedSettingsListener> listenerIterator = getListeners().iterator();

        if (listenerIterator.hasNext()) {
            try {
                buildScanService.execute(() -> listenerIterator.forEachRemaining(listener -> listener.onFinalizedSettings(timestamp)));
            } finally {
                // Runs even if execute throws, so registration closes either way. The iterator
                // holds its own reference to the set, so the submitted task still reaches every
                // listener.
                listeners = null;
            }
        }
    }

    public void addListener(FinalizedSettingsListener listener) {
        getListeners().add(listener);
    }

    private Set<FinalizedSettingsListener> getListeners() {
        Preconditions.checkState(listeners != null, () -> "Listeners already finalized!");
        return listeners;
    }

    /**
     * Receives the timestamp at which the settings were finalized.
     */
    @FunctionalInterface
    public interface FinalizedSettingsListener {
        void onFinalizedSettings(com.torronix.scan.plugin.internal.time.clock.Timestamp timestamp);
    }

}
