/*
 * Callbacks for build scan errors; each receives a String, and the base class's messages are
 * labeled buildScanError.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.plugin.internal.FeedbackReporter;

public final class BuildScanErrorActions extends BuildActions<String> {

    public BuildScanErrorActions(FeedbackReporter feedbackReporter, boolean logWarningWord) {
        super(feedbackReporter, "buildScanError", logWarningWord);
    }

}
