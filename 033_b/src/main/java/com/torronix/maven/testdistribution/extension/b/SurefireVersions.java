/*
 * Holds the Surefire release thresholds, parsed once when the class loads, that the reporting code
 * checks before choosing reflective signatures.
 */
package com.torronix.maven.testdistribution.extension.b;

public class SurefireVersions {

    private SurefireVersions() {
    }

    static final SurefireVersion V3_0_0_M4 = SurefireVersion.of("3.0.0-M4");

    public static final SurefireVersion V3_0_0_M5 = SurefireVersion.of("3.0.0-M5");

    static final SurefireVersion V3_0_0_M6 = SurefireVersion.of("3.0.0-M6");
}
