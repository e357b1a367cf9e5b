/*
 * BuildScanException subtype that only passes its message to the superclass.
 */
package com.torronix.maven.scan.extension;

import com.torronix.scan.plugin.BuildScanException;

public final class UnsupportedMavenVersionException extends BuildScanException {

    public UnsupportedMavenVersionException(String message) {
        super(message);
    }
}
