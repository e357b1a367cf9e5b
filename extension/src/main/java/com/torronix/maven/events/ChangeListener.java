/*
 * Callbacks around one goal run; the wildcard map lets ChangeDispatcher pass its fingerprint map
 * unchanged.
 */
package com.torronix.maven.events;

import java.util.Map;

import org.gradle.internal.snapshot.FileSystemSnapshot;

public interface ChangeListener {
    void beforeExecution();

    void afterExecution(Map<String, ? extends FileSystemSnapshot> resultingSnapshots);
}
