/*
 * ToolVersion constants parsed once when the class loads, with LATEST pointing at the newest of
 * them.
 */
package com.torronix.maven.scan.extension.versions;

import com.torronix.scan.version.ToolVersion;

public final class VersionConstants {
    public static final ToolVersion V3_3_1 = ToolVersion.parse("3.3.1");
    public static final ToolVersion V3_5_0 = ToolVersion.parse("3.5.0");
    public static final ToolVersion V3_6_1 = ToolVersion.parse("3.6.1");
    public static final ToolVersion V3_6_2 = ToolVersion.parse("3.6.2");
    public static final ToolVersion V3_6_3 = ToolVersion.parse("3.6.3");
    /**
     * The same instance as V3_6_3, so comparisons against either give identical results.
     */
    public static final ToolVersion LATEST = V3_6_3;
}
