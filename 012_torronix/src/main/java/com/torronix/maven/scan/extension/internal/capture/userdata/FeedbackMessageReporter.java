/*
 * Writes error-level lines to the diagnostic sink explaining why build scan tags, custom values
 * and links were dropped. Each method does nothing when its count is zero or less. Otherwise it
 * prints a blank line and a header with the formatted count and pluralized words. It then prints
 * one line per offending item under each non-empty reason list, with that reason's limit written
 * into the text as a fixed number.
 */
package com.torronix.maven.scan.extension.internal.capture.userdata;

import com.torronix.scan.plugin.internal.TextUtils;
import com.torronix.scan.plugin.internal.buildscan.userdata.UserDataLimitReporter;
import com.torronix.scan.plugin.internal.logging.DiagnosticSink;

import java.util.Arrays;
import java.util.List;

public final class FeedbackMessageReporter extends UserDataLimitReporter {

    public FeedbackMessageReporter(DiagnosticSink feedbackReporter) {
        super(feedbackReporter);
    }

    @Override
    public void reportExcludedTags(int excludedTags, List<String> invalidCountTags, List<String> invalidLengthTags) {
        // The header count comes from excludedTags, not from the list sizes, and a non-positive
        // count skips the reason lists entirely even when they hold entries.
        if (excludedTags > 0) {
            // The empty first entry emits a blank error line that separates this block from
            // earlier output.
            Arrays.asList(
                "",
                numberFormat.format(excludedTags) + " build scan " + pluralize(excludedTags, "tag") + " " + pluralize(excludedTags, "was") + " not captured:"
            ).forEach(feedbackReporter::error);

            // Each entry of this list yields its own line naming the 50-tag limit; an empty list
            // adds nothing.
            if (!TextUtils.isEmpty(invalidCountTags)) {
                invalidCountTags.forEach(t -> feedbackReporter.error(" - Maximum number of tags (" + numberFormat.format(50L) + ") exceeded: " + t));
            }
            if (!TextUtils.isEmpty(invalidLengthTags)) {
                invalidLengthTags.forEach(t -> feedbackReporter.error(" - Maximum tag length (" + numberFormat.format(200L) + ") exceeded: " + t));
            }
        }
    }

    @Override
    public void reportExcludedValues(int excludedValues, List<String> invalidCountValues, List<String> invalidKeyLengthValues, List<String> invalidValueLengthValues) {
        if (excludedValues > 0) {
            Arrays.asList(
                "",
                numberFormat.format(excludedValues) + " build scan custom " + pluralize(excludedValues, "value") + " " + pluralize(excludedValues, "was") + " not captured:"
            ).forEach(feedbackReporter::error);

            // Custom values can be reported under three separate reasons (count, key length and
            // value length), each with its own fixed limit in the text.
            if (!TextUtils.isEmpty(invalidCountValues)) {
                invalidCountValues.forEach(t -> feedbackReporter.error(" - Maximum number of custom values (" + numberFormat.format(1000L) + ") exceeded: " + t));
            }
            if (!TextUtils.isEmpty(invalidKeyLengthValues)) {
                invalidKeyLengthValues.forEach(t -> feedbackReporter.error(" - Maximum custom value key length (" + numberFormat.format(1000L) + ") exceeded: " + t));
            }
            if (!TextUtils.isEmpty(invalidValueLengthValues)) {
                invalidValueLengthValues.forEach(t -> feedbackReporter.error(" - Maximum custom value value length (" + numberFormat.format(100000L) + ") exceeded: " + t));
            }
        }
    }

    @Override
    public void reportExcludedLinks(int excludedLinks, List<String> invalidCountLinks, List<String> invalidLengthLabels, List<String> invalidLengthUrls) {
        // Links follow the same layout, with limits of 20, 100 and 1000 for count, label length
        // and URL length.
        if (excludedLinks > 0) {
            Arrays.asList(
                "",
                numberFormat.format(excludedLinks) + " build scan " + pluralize(excludedLinks, "link") + " " + pluralize(excludedLinks, "was") + " not captured:"
            ).forEach(feedbackReporter::error);

            if (!TextUtils.isEmpty(invalidCountLinks)) {
                invalidCountLinks.forEach(t -> feedbackReporter.error(" - Maximum number of links (" + numberFormat.format(20L) + ") exceeded: " + t));
            }
            if (!TextUtils.isEmpty(invalidLengthLabels)) {
                invalidLengthLabels.forEach(t -> feedbackReporter.error(" - Maximum link label length (" + numberFormat.format(100L) + ") exceeded: " + t));
            }
            if (!TextUtils.isEmpty(invalidLengthUrls)) {
                invalidLengthUrls.forEach(t -> feedbackReporter.error(" - Maximum link url length (" + numberFormat.format(1000L) + ") exceeded: " + t));
            }
        }
    }
}
