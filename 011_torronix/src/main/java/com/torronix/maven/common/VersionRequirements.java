/*
 * Static checks that compare a running Maven version against two thresholds from
 * BuildToolVersions, plus the fixed text shown when the minimum is not met. The two boolean
 * methods test different constants, so they are not simply opposites of each other.
 */
package com.torronix.maven.common;

import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.enterprise.version.buildagent.BuildToolVersion;
import com.torronix.enterprise.version.buildtool.BuildToolVersions;

import java.util.Arrays;
import java.util.List;

public final class VersionRequirements {

    private VersionRequirements() {}

    public static boolean isMavenTooOld(BuildToolVersion version) {
        return !version.isAtLeast(BuildToolVersions.MINIMUM_VERSION);
    }

    public static boolean isMavenSupported(BuildToolVersion version) {
        return version.isAtLeast(BuildToolVersions.SUPPORTED_VERSION);
    }

    /**
     * Returns one sentence per element so each can be printed as its own line. The list comes from
     * Arrays.asList and is fixed-size.
     */
    public static List<String> unsupportedVersionMessage(BuildAgentVersion extensionVersion, BuildToolVersion mavenVersion) {
        return Arrays.asList("Version " + extensionVersion.asString() + " of the Develocity Maven extension requires Maven 3.3.1 or later.",
                "You are currently using Maven " + mavenVersion.asString() + ".",
                "Please upgrade to a later version of Maven.");
    }

}
