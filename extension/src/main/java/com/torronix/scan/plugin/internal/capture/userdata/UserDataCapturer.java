package com.torronix.scan.plugin.internal.capture.userdata;

import com.torronix.scan.eventmodel.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.MvnUserTag_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the user's tags, custom values and links, within the limits that AbstractCaptureLimitReporter's messages
 * name: 50 tags of at most 200 chars, 1000 values with keys of at most 1000 and values of at most 100000 chars, 20
 * links with labels of at most 100 and URLs of at most 1000 chars. It may be called on any thread: the events are
 * recorded on the worker. What was left out is reported by reportExcluded().
 */
public final class UserDataCapturer {

    private final EventSink eventSink;
    private final Worker worker;
    private final AbstractCaptureLimitReporter reporter;

    private int tags;
    private final List<String> overMaxTags = new ArrayList<>();
    private final List<String> tooLongTags = new ArrayList<>();
    private int values;
    private final List<String> overMaxValues = new ArrayList<>();
    private final List<String> tooLongValueKeys = new ArrayList<>();
    private final List<String> tooLongValueValues = new ArrayList<>();
    private int links;
    private final List<String> overMaxLinks = new ArrayList<>();
    private final List<String> tooLongLinkLabels = new ArrayList<>();
    private final List<String> tooLongLinkUrls = new ArrayList<>();

    public UserDataCapturer(EventSink eventSink, Worker worker, AbstractCaptureLimitReporter reporter) {
        this.eventSink = eventSink;
        this.worker = worker;
        this.reporter = reporter;
    }

    public synchronized void captureTag(EventTimestamp timestamp, String tag) {
        if (tag.length() > 200) {
            tooLongTags.add(tag);
        } else if (tags == 50) {
            overMaxTags.add(tag);
        } else {
            tags++;
            worker.submit(() -> eventSink.record(timestamp, new MvnUserTag_1_0(tag)));
        }
    }

    public synchronized void captureValue(EventTimestamp timestamp, String key, String value) {
        if (key.length() > 1000) {
            tooLongValueKeys.add(key);
        } else if (value != null && value.length() > 100000) {
            tooLongValueValues.add(key);
        } else if (values == 1000) {
            overMaxValues.add(key);
        } else {
            values++;
            worker.submit(() -> eventSink.record(timestamp, new MvnUserNamedValue_1_0(key, value)));
        }
    }

    public synchronized void captureLink(EventTimestamp timestamp, String label, String url) {
        if (label.length() > 100) {
            tooLongLinkLabels.add(label);
        } else if (url != null && url.length() > 1000) {
            tooLongLinkUrls.add(label);
        } else if (links == 20) {
            overMaxLinks.add(label);
        } else {
            links++;
            worker.submit(() -> eventSink.record(timestamp, new MvnUserLink_1_0(label, url)));
        }
    }

    public synchronized void reportExcluded() {
        reporter.reportExcludedTags(overMaxTags.size() + tooLongTags.size(), overMaxTags, tooLongTags);
        reporter.reportExcludedValues(overMaxValues.size() + tooLongValueKeys.size() + tooLongValueValues.size(), overMaxValues, tooLongValueKeys, tooLongValueValues);
        reporter.reportExcludedLinks(overMaxLinks.size() + tooLongLinkLabels.size() + tooLongLinkUrls.size(), overMaxLinks, tooLongLinkLabels, tooLongLinkUrls);
    }
}
