package com.torronix.scan.plugin.internal.capture.systemproperties;

import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Captures user data given as system properties: -Dscan.tag.NAME adds the tag NAME, -Dscan.value.NAME=VALUE the
 * custom value NAME, -Dscan.link.LABEL=URL the link LABEL. They are captured in the order of their property names.
 */
public final class SystemPropertyCapture {

    private static final String TAG_PREFIX = "scan.tag.";
    private static final String VALUE_PREFIX = "scan.value.";
    private static final String LINK_PREFIX = "scan.link.";

    private SystemPropertyCapture() {
    }

    public static void capture(Properties systemProperties, UserDataCapturer userDataCapturer, EventTimestamp timestamp) {
        for (String name : new TreeSet<>(systemProperties.stringPropertyNames())) {
            if (name.startsWith(TAG_PREFIX)) {
                userDataCapturer.captureTag(timestamp, name.substring(TAG_PREFIX.length()));
            } else if (name.startsWith(VALUE_PREFIX)) {
                userDataCapturer.captureValue(timestamp, name.substring(VALUE_PREFIX.length()), systemProperties.getProperty(name));
            } else if (name.startsWith(LINK_PREFIX)) {
                userDataCapturer.captureLink(timestamp, name.substring(LINK_PREFIX.length()), systemProperties.getProperty(name));
            }
        }
    }
}
