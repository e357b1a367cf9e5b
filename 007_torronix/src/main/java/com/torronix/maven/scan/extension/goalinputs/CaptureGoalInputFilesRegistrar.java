/*
 * Decides at each session start whether goal input file hashes are captured. It stores that choice
 * as a CaptureGoalInputFilesSetting in the shared event context, where GoalInputsFingerprinting
 * reads it. A system property, when present, overrides the configuration value, and the API
 * lifecycle controller is completed afterwards.
 */
package com.torronix.maven.scan.extension.goalinputs;

import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.scan.extension.internal.api.ApiLifecycleController;
import com.torronix.maven.scan.extension.internal.capture.event.EventHandlerRegistry;

import org.apache.maven.execution.ExecutionEvent;

/**
 * Registers the {@code ExecutionEvent} handler that determines whether goal input files should be captured for the session.
 */
public final class CaptureGoalInputFilesRegistrar {

    public static void register(EventHandlerRegistry registry, ApiLifecycleController apiLifecycleController) {
        registry.register(ExecutionEvent.class, (event, timestamp, context) -> {
            if (event.getType() == ExecutionEvent.Type.SessionStarted) {
                // Determine whether the file input hashes should be captured for the session
                if (System.getProperties().containsKey("gradle.scan.captureGoalInputFiles")) {
                    // The property's presence, not its value, picked this branch. Boolean.valueOf
                    // gives true only for "true" in any letter case, so "yes" stores false. The
                    // field is assigned again after getOrCreate so that a setting already in the
                    // context is overwritten.
                    String captureSysPropValue = System.getProperty("gradle.scan.captureGoalInputFiles");
                    ((CaptureGoalInputFilesSetting) context.getOrCreate(CaptureGoalInputFilesSetting.class, () -> new CaptureGoalInputFilesSetting(Boolean.valueOf(captureSysPropValue)))).captureGoalInputFiles = Boolean.valueOf(captureSysPropValue);
                } else if (!apiLifecycleController.isCompleted()) {
                    // The configuration is read only while the lifecycle is not completed.
                    // getOrCreate keeps any existing setting, and if this branch is skipped too,
                    // nothing is stored.
                    boolean captureGoalInputFiles = context.get(GradleEnterpriseConfiguration.class).buildScan.captureGoalInputFiles;
                    context.getOrCreate(CaptureGoalInputFilesSetting.class, () -> new CaptureGoalInputFilesSetting(captureGoalInputFiles));
                }
                // Completed after either branch, so a later session start without the property
                // skips the configuration branch.
                apiLifecycleController.complete();
            }
        });
    }

    public static class CaptureGoalInputFilesSetting {
        public CaptureGoalInputFilesSetting(boolean captureGoalInputFiles) {
            this.captureGoalInputFiles = captureGoalInputFiles;
        }

        private boolean captureGoalInputFiles;

        public boolean getCaptureGoalInputFiles() {
            return captureGoalInputFiles;
        }

    }

}
