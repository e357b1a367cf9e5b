/*
 * Turns counts and lists of dropped build scan user data into warning lines on the inherited
 * feedback reporter. Each of the three methods prints nothing unless its count is above zero;
 * otherwise it prints a blank line, a summary header, then one bullet per offending entry, grouped
 * by which limit it broke. Formatting of counts and word forms uses the inherited numberFormat and
 * pluralize helpers.
 */
package com.torronix.maven.scan.extension.internal.capture.userdata;

import com.torronix.scan.plugin.internal.FeedbackReporter;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.capture.userdata.AbstractCaptureLimitReporter;

import java.util.Arrays;
import java.util.List;

public final class CaptureLimitReporter extends AbstractCaptureLimitReporter {

    public CaptureLimitReporter(FeedbackReporter feedbackReporter) {
        super(feedbackReporter);
    }

    @Override
    public void reportExcludedTags(int excludedTagsCount, List<String> overMaxTags, List<String> tooLongTags) {
        // Only the count gates the report: if it is zero or negative, non-empty lists are ignored,
        // and the header shows this count rather than the list sizes.
        if (excludedTagsCount > 0) {
            // The leading empty string emits a blank warning line that separates this block from
            // earlier output, then the header carries the formatted count.
            Arrays.asList(
                    "",
                    numberFormat.format(excludedTagsCount) + " build scan " + pluralize(excludedTagsCount, "tag") + " " + pluralize(excludedTagsCount, "was") + " not captured:"
            ).forEach(feedbackReporter::warn);
            // Each list is checked with IoUtils.isEmpty before iterating, so a category with no
            // entries adds no bullet lines.
            if (!IoUtils.isEmpty(overMaxTags)) {
                // The 50 is only text in the message; nothing here compares any tag against it.
                overMaxTags.forEach((tag) -> feedbackReporter.warn(" - Maximum number of tags (" + numberFormat.format(50L) + ") exceeded: " + tag));
            }
            if (!IoUtils.isEmpty(tooLongTags)) {
                tooLongTags.forEach((tag) -> feedbackReporter.warn(" - Maximum tag length (" + numberFormat.format(200L) + ") exceeded: " + tag));
            }
        }
    }

    @Override
    public void reportExcludedValues(int excludedValuesCount, List<String> overMaxValues, List<String> tooLongValueKeys, List<String> tooLongValueValues) {
        // Same layout as the tag report, with three categories: too many values, keys that are too
        // long and values that are too long.
        if (excludedValuesCount > 0) {
            Arrays.asList(
                    "",
                    numberFormat.format(excludedValuesCount) + " build scan custom " + pluralize(excludedValuesCount, "value") + " " + pluralize(excludedValuesCount, "was") + " not captured:"
            ).forEach(feedbackReporter::warn);
            if (!IoUtils.isEmpty(overMaxValues)) {
                overMaxValues.forEach((value) -> feedbackReporter.warn(" - Maximum number of custom values (" + numberFormat.format(1000L) + ") exceeded: " + value));
            }
            if (!IoUtils.isEmpty(tooLongValueKeys)) {
                // Lists the offending keys; the next block lists the offending values, with a
                // larger length figure of 100000 in its message.
                tooLongValueKeys.forEach((key) -> feedbackReporter.warn(" - Maximum custom value key length (" + numberFormat.format(1000L) + ") exceeded: " + key));
            }
            if (!IoUtils.isEmpty(tooLongValueValues)) {
                tooLongValueValues.forEach((value) -> feedbackReporter.warn(" - Maximum custom value value length (" + numberFormat.format(100000L) + ") exceeded: " + value));
            }
        }
    }

    @Override
    public void reportExcludedLinks(int excludedLinksCount, List<String> overMaxLinks, List<String> tooLongLinkLabels, List<String> tooLongLinkUrls) {
        // Same layout again for links, with categories for too many links, labels that are too
        // long and URLs that are too long.
        if (excludedLinksCount > 0) {
            Arrays.asList(
                    "",
                    numberFormat.format(excludedLinksCount) + " build scan " + pluralize(excludedLinksCount, "link") + " " + pluralize(excludedLinksCount, "was") + " not captured:"
            ).forEach(feedbackReporter::warn);
            if (!IoUtils.isEmpty(overMaxLinks)) {
                // The limit numbers in these messages (20, 100, 1000) are message text only; the
                // caller decides which links land in each list.
                overMaxLinks.forEach((link) -> feedbackReporter.warn(" - Maximum number of links (" + numberFormat.format(20L) + ") exceeded: " + link));
            }
            if (!IoUtils.isEmpty(tooLongLinkLabels)) {
                tooLongLinkLabels.forEach((label) -> feedbackReporter.warn(" - Maximum link label length (" + numberFormat.format(100L) + ") exceeded: " + label));
            }
            if (!IoUtils.isEmpty(tooLongLinkUrls)) {
                tooLongLinkUrls.forEach((url) -> feedbackReporter.warn(" - Maximum link url length (" + numberFormat.format(1000L) + ") exceeded: " + url));
            }
        }
    }

}
