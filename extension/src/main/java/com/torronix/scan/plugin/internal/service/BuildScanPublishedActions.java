/*
 * Callbacks for build scan publication, using the base class's registry with the label
 * buildScanPublished in its messages.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.plugin.internal.FeedbackReporter;

public final class BuildScanPublishedActions<T> extends BuildActions<T> {

    public BuildScanPublishedActions(FeedbackReporter feedbackReporter, boolean logWarningWord) {
        super(feedbackReporter, "buildScanPublished", logWarningWord);
    }

}
