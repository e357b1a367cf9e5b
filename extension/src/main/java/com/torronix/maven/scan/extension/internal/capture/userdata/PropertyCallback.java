/*
 * Pairs a user data capturer with one event timestamp. BuildScanUserDataCapturer builds one per
 * capture pass and hands it to UserDataProperties.read.
 */
package com.torronix.maven.scan.extension.internal.capture.userdata;

import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

final class PropertyCallback {
    private final UserDataCapturer userDataCapturer;
    private final EventTimestamp timestamp;

    PropertyCallback(UserDataCapturer userDataCapturer, EventTimestamp timestamp) {
        this.userDataCapturer = userDataCapturer;
        this.timestamp = timestamp;
    }
}
