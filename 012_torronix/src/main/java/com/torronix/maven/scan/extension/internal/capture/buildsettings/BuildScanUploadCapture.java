/*
 * Emits the aggregated upload settings as a MvnBuildScanUploadSettings_1_0 event. initialize must
 * run before uploadSettings, because the four collaborators are only stored there and
 * uploadSettings uses them. The timestamp is fixed on the calling thread, while the emit itself
 * runs later on the worker.
 */
package com.torronix.maven.scan.extension.internal.capture.buildsettings;

import com.torronix.maven.scan.extension.internal.config.AggregateBuildScanConfiguration;
import com.torronix.scan.eventmodel.MvnBuildScanUploadSettings_1_0;
import com.torronix.scan.plugin.internal.concurrent.Worker;
import com.torronix.scan.plugin.internal.event.time.EventClock;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.event.EventSink;

import javax.inject.Singleton;

@Singleton
public final class BuildScanUploadCapture {

    private Worker worker;
    private EventClock eventClock;
    private EventSink eventSink;
    private AggregateBuildScanConfiguration aggregateConfiguration;

    public void initialize(
        Worker worker,
        EventClock eventClock,
        EventSink eventSink,
        AggregateBuildScanConfiguration aggregateConfiguration
    ) {
        this.worker = worker;
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.aggregateConfiguration = aggregateConfiguration;
    }

    public void uploadSettings() {
        // the timestamp is taken now, the event is emitted on the worker
        Timestamp timestamp = eventClock.now();
        // The settings are read inside the task, so the configuration is queried when the worker
        // runs it, not when uploadSettings is called.
        worker.execute(() ->
            eventSink.emit(timestamp,
                new MvnBuildScanUploadSettings_1_0(aggregateConfiguration.getUploadSettings())
            )
        );
    }
}
