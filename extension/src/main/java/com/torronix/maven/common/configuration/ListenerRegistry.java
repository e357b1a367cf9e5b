/*
 * Collects Runnables and runs them once when the session locks; after that run, the registry
 * refuses both further additions and further runs.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Singleton;
import com.torronix.enterprise.util.Checks;
import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.scan.eventmodel.Nullable;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.maven.execution.MavenSession;

@Singleton
public class ListenerRegistry implements MavenLifecycleListener {

    @Nullable
    private Set<Runnable> listeners = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void sessionLocking(MavenSession session, boolean lateLocking) {
        runListeners();
    }

    public void runListeners() {
        try {
            getListeners().forEach(Runnable::run);
        } finally {
            // Cleared in finally, so even when a listener throws, the remaining listeners are
            // dropped and any later call fails the state check.
            listeners = null;
        }
    }

    public void addListener(Runnable listener) {
        getListeners().add(listener);
    }

    private Set<Runnable> getListeners() {
        Checks.checkState(listeners != null, () -> "Listeners already finalized!");
        return listeners;
    }

}
