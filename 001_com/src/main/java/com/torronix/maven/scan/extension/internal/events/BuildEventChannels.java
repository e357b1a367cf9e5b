/*
 * Creates one event channel for finished build results and one for published build scan details,
 * each named after its event.
 */
package com.torronix.maven.scan.extension.internal.events;

import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.scan.plugin.internal.feedback.FeedbackReporter;
import com.torronix.scan.plugin.internal.messaging.channel.EventChannel;

/**
 * Holds the channels for the build finished and build scan published events.
 */
public final class BuildEventChannels {

    public final EventChannel<BuildResult> buildFinished;

    public final EventChannel<PublishedBuildScan> buildScanPublished;

    public BuildEventChannels(FeedbackReporter feedbackReporter) {
        // Both channels get the same feedback reporter and the same boolean flag, so they differ
        // only in name and payload type.
        buildFinished = new EventChannel<>("buildFinished", feedbackReporter, false);
        buildScanPublished = new EventChannel<>("buildScanPublished", feedbackReporter, false);
    }
}
