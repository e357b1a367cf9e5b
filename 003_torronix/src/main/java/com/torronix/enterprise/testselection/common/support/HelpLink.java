/*
 * Gives each help topic two fixed URLs, one for Gradle and one for Maven. It returns the right one
 * for the build agent in use. Any other agent is rejected with an exception rather than given a
 * fallback URL.
 */
package com.torronix.enterprise.testselection.common.support;

import com.torronix.enterprise.util.exception.UnsupportedBuildAgentException;
import com.torronix.enterprise.version.buildagent.BuildAgent;

public enum HelpLink {
    INPUT_CAPTURING("https://torronix.com/help/pts-gradle-input-capturing", "https://torronix.com/help/pts-maven-input-capturing"),
    BUILD_SCAN_PUBLICATION("https://torronix.com/help/pts-gradle-build-scan-publication", "https://torronix.com/help/pts-maven-build-scan-publication"),
    ABSOLUTE_PATHS("https://torronix.com/help/pts-gradle-absolute-paths", "https://torronix.com/help/pts-maven-absolute-paths");

    private final String gradleUrl;
    private final String mavenUrl;

    HelpLink(String gradleUrl, String mavenUrl) {
        this.gradleUrl = gradleUrl;
        this.mavenUrl = mavenUrl;
    }

    /**
     * A BuildAgent other than GRADLE or MAVEN throws UnsupportedBuildAgentException. A null
     * argument throws NullPointerException before any case is checked, because it is the switch
     * expression.
     */
    public String getHelpUrl(BuildAgent buildToolType) {
        switch (buildToolType) {
            case GRADLE:
                return gradleUrl;
            case MAVEN:
                return mavenUrl;
            default:
                throw new UnsupportedBuildAgentException(buildToolType);
        }
    }
}
