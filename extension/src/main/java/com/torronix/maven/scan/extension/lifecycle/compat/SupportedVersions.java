package com.torronix.maven.scan.extension.lifecycle.compat;

import com.torronix.maven.scan.extension.versions.VersionConstants;
import com.torronix.scan.version.ToolVersion;

/**
 * The Maven versions the extension runs on.
 */
public final class SupportedVersions {

    public static final ToolVersion MINIMUM = VersionConstants.V3_3_1;

    private SupportedVersions() {}
}
