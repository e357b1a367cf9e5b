/*
 * Registers a listener that, on Maven's SessionStarted event, applies the goal-input capture
 * system property and then marks the API's session as started.
 */
package com.torronix.maven.scan.extension.scanapi;

import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;

import org.apache.maven.execution.ExecutionEvent;

public final class SessionStartHandler {

    public static void registerSessionStartListener(EventListenerRegistry registry, LifecycleAwareBuildScanApi lifecycleAwareBuildScanApi) {
        registry.register(ExecutionEvent.class, (event, timestamp, context) -> {
            if (event.getType() == ExecutionEvent.Type.SessionStarted) {
                if (System.getProperties().containsKey("gradle.scan.captureGoalInputFiles")) {
                    String captureSysPropValue = System.getProperty("gradle.scan.captureGoalInputFiles");
                    // This must run before markSessionStarted, which makes the setter throw;
                    // parseBoolean gives true only for "true" in any case, so an empty value means
                    // false.
                    lifecycleAwareBuildScanApi.setCaptureGoalInputFiles(Boolean.parseBoolean(captureSysPropValue));
                }
                lifecycleAwareBuildScanApi.markSessionStarted();
            }
        });
    }

}
