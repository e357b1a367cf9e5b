/*
 * Callbacks for build finish, using the base class's registry with the label buildFinished in its
 * messages.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.plugin.internal.FeedbackReporter;

public final class BuildFinishedActions<T> extends BuildActions<T> {

    public BuildFinishedActions(FeedbackReporter feedbackReporter, boolean logWarningWord) {
        super(feedbackReporter, "buildFinished", logWarningWord);
    }

}
