package com.torronix.scan.plugin.internal.capture.userdata;

import com.torronix.scan.plugin.internal.FeedbackReporter;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Tells the user which tags, custom values and links were not captured because they exceeded a limit.
 */
public abstract class AbstractCaptureLimitReporter {

    protected final FeedbackReporter feedbackReporter;
    protected final NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);

    protected AbstractCaptureLimitReporter(FeedbackReporter feedbackReporter) {
        this.feedbackReporter = feedbackReporter;
    }

    public abstract void reportExcludedTags(int excludedTagsCount, List<String> overMaxTags, List<String> tooLongTags);

    public abstract void reportExcludedValues(int excludedValuesCount, List<String> overMaxValues, List<String> tooLongValueKeys, List<String> tooLongValueValues);

    public abstract void reportExcludedLinks(int excludedLinksCount, List<String> overMaxLinks, List<String> tooLongLinkLabels, List<String> tooLongLinkUrls);

    /**
     * "tag" becomes "tags" and "was" becomes "were" for any count but 1.
     */
    protected static String pluralize(int count, String word) {
        if (count == 1) {
            return word;
        }
        return "was".equals(word) ? "were" : word + "s";
    }
}
