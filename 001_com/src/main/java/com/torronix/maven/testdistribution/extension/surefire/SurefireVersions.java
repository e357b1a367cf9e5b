/*
 * Version thresholds that select reporter code paths, parsed once when the class loads.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.enterprise.version.VersionNumber;

class SurefireVersions {
    /**
     * M4, M5 and M6 are the bounds compared with isAtLeast, and each one is inclusive.
     */
    static final VersionNumber V3_0_0_M4 = VersionNumber.parse("3.0.0-M4");
    static final VersionNumber V3_0_0_M5 = VersionNumber.parse("3.0.0-M5");
    static final VersionNumber V3_0_0_M6 = VersionNumber.parse("3.0.0-M6");

    private SurefireVersions() {
    }

}
