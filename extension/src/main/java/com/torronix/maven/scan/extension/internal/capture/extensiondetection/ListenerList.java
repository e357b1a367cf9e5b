/*
 * An ordered list of CaptureListener callbacks that ExtensionCapture notifies with each grouped
 * class loader and then once at the end. Listeners are called in the order they were added, and
 * null listeners are rejected by add.
 */
package com.torronix.maven.scan.extension.internal.capture.extensiondetection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ListenerList {
    private final List<CaptureListener> listeners = new ArrayList<>();

    public void add(CaptureListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public void notifyClassLoader(ClassLoader classLoader) {
        for (CaptureListener listener : listeners) {
            listener.onClassLoader(classLoader);
        }
    }

    public void notifyComplete() {
        for (CaptureListener listener : listeners) {
            listener.onComplete();
        }
    }

    /**
     * ExtensionCapture checks this to skip the per-loader notification when nothing is registered.
     */
    public boolean isEmpty() {
        return listeners.isEmpty();
    }
}
