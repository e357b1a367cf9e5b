/*
 * Emits the user's capture settings (goal input files, build logging, test logging) as one event
 * once the build scan settings are finalized. The finalizer takes its timestamp right away and
 * hands the emit to the worker.
 */
package com.torronix.maven.scan.extension.internal.capture;

import com.torronix.maven.common.configuration.BuildScanConfiguration;
import com.torronix.maven.scan.extension.internal.config.BuildScanSettings;
import com.torronix.scan.eventmodel.maven.MvnUserCaptureSettings_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.Clock;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

public final class UserCaptureSettingsEmitter {

    // emits the capture settings once the user configuration is final, on the worker
    public static void scheduleCapture(EventSink eventSink, Clock clock, BuildScanSettings configurationFactory, Worker worker) {
        configurationFactory.registerFinalizer(() -> {
            // The time is read when the finalizer runs, not when the worker gets to the task, so
            // the event is stamped with the moment the settings became final.
            Timestamp timestamp = clock.now();
            worker.submit(() -> {
                captureSettings(eventSink, configurationFactory, timestamp);
            });

        });
    }

    private static void captureSettings(EventSink eventSink, BuildScanSettings configurationFactory, Timestamp timestamp) {
        // The options are read on the worker after finalization, so the event shows the final
        // values rather than those present at scheduling time.
        BuildScanConfiguration.BuildScanOptions.CaptureOptions capture = configurationFactory.getBuildScanConfiguration().getCapture();
        eventSink.emit(timestamp, new MvnUserCaptureSettings_1_0(
            capture.isGoalInputFilesEnabled(),
            capture.isBuildLoggingEnabled(),
            capture.isTestLoggingEnabled()
        ));
    }

    private UserCaptureSettingsEmitter() {
    }
}
