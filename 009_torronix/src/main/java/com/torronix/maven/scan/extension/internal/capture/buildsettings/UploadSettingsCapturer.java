/*
 * Records whether build scans are uploaded in the background as an event. sendUploadSettings takes
 * the timestamp on the caller's thread and hands the emit to the worker. initialize must run
 * first, because all three collaborators start out null.
 */
package com.torronix.maven.scan.extension.internal.capture.buildsettings;

import com.torronix.maven.common.components.Component;
import com.torronix.maven.common.configuration.ResolvedConfiguration;
import com.torronix.scan.eventmodel.maven.MvnBuildScanUploadSettings_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.EventTimestamp;
import com.torronix.scan.plugin.internal.work.Worker;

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

    public void sendUploadSettings(ResolvedConfiguration.BuildScan configuration) {
        // Taking the time here rather than inside the task stamps the event when it was requested,
        // not when the worker reaches it.
        EventTimestamp eventTimestamp = eventClock.now();
        worker.submit(() -> eventSink.emit(eventTimestamp, new MvnBuildScanUploadSettings_1_0(configuration.isBackgroundBuildScanUpload())));
    }

}
