/*
 * Relays before- and after-execution notifications to every injected ChangeListener in list order,
 * on the calling thread. No exception is caught, so a failing listener stops the ones after it and
 * propagates to the caller.
 */
package com.torronix.maven.events;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;

@Singleton
public class ChangeDispatcher {
    private final List<ChangeListener> listeners;

    @Inject
    public ChangeDispatcher(List<ChangeListener> listeners) {
        this.listeners = listeners;
    }

    public void notifyBeforeExecution() {
        for (ChangeListener listener : listeners) {
            listener.beforeExecution();
        }
    }

    public void notifyAfterExecution(Map<String, CurrentFileCollectionFingerprint> resultingSnapshots) {
        for (ChangeListener listener : listeners) {
            listener.afterExecution(resultingSnapshots);
        }
    }
}
