/*
 * Records, as a timestamped event, whether build scans are uploaded in the background. initialize
 * must run before captureUploadSettings, because the capture call uses all three collaborators
 * that initialize stores.
 */
package com.torronix.maven.scan.extension.internal.capture.upload;

import com.torronix.maven.common.component.Component;
import com.torronix.maven.common.configuration.ExtensionConfiguration;
import com.torronix.scan.eventmodel.maven.MvnBuildScanUploadSettings_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

@Component
public final class UploadSettingsCapturer {

    private Worker worker;
    private EventClock eventClock;
    private EventSink eventSink;

    public void initialize(Worker worker, EventClock eventClock, EventSink eventSink) {
        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
    }

    public void captureUploadSettings(ExtensionConfiguration.BuildScan uploadSettings) {
        // The timestamp is taken on the calling thread before the hand-off, so the event carries
        // the time of capture and not the time the worker later runs the task.
        Timestamp timestamp = eventClock.now();
        worker.execute(() -> eventSink.emit(timestamp, new MvnBuildScanUploadSettings_1_0(uploadSettings.isBackgroundBuildScanUpload())));
    }

}
