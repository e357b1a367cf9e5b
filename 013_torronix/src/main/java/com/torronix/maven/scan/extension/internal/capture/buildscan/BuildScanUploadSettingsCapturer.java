/*
 * Records whether build scans are uploaded in the background as an event that is emitted on a
 * background worker. setUp must run before captureUploadSettings, because that method uses all
 * three fields that setUp assigns.
 */
package com.torronix.maven.scan.extension.internal.capture.buildscan;

import com.torronix.maven.common.configuration.DevelocityConfiguration;
import com.torronix.maven.common.scopes.ExtensionComponent;
import com.torronix.scan.eventmodel.maven.MvnBuildScanUploadSettings_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.EventClock;
import com.torronix.scan.plugin.internal.event.time.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.BackgroundWorker;

@ExtensionComponent
public final class BuildScanUploadSettingsCapturer {

    private BackgroundWorker worker;
    private EventClock eventClock;
    private EventSink eventSink;

    public void setUp(BackgroundWorker worker, EventClock eventClock, EventSink eventSink) {
        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
    }

    public void captureUploadSettings(DevelocityConfiguration.BuildScanConfiguration configuration) {
        // The timestamp is read on the calling thread before the task is submitted, so the event
        // carries the time of this call and not the time the worker runs it.
        EventTimestamp timestamp = eventClock.now();
        worker.submit(() -> eventSink.emit(timestamp, new MvnBuildScanUploadSettings_1_0(configuration.isBackgroundBuildScanUpload())));
    }
}
