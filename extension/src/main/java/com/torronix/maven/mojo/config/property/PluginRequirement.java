/*
 * Lists plugins by artifactId, each with the lowest version for which a feature is supported, and
 * parses each minimum once when the constant is built. supports parses a caller's version string
 * and compares it with that minimum. describeRequirement turns the same data into a message phrase
 * that starts in lowercase with "it is only supported for".
 */
package com.torronix.maven.mojo.config.property;

import com.torronix.scan.version.BuildAgentVersion;

public enum PluginRequirement {
    COMPILER("maven-compiler-plugin", "3.1"),
    SUREFIRE("maven-surefire-plugin", "2.12.4"),
    JAXB("maven-jaxb2-plugin", "0.12.3"),
    JAVADOC("maven-javadoc-plugin", "2.7"),
    CHECKSTYLE("maven-checkstyle-plugin", "2.14");

    private final String artifactId;
    private final BuildAgentVersion minimumVersion;

    PluginRequirement(String pluginArtifactId, String minimumVersion) {
        this.artifactId = pluginArtifactId;
        this.minimumVersion = BuildAgentVersion.parse(minimumVersion);
    }

    public boolean supports(String version) {
        return BuildAgentVersion.parse(version).isAtLeast(minimumVersion);
    }

    public String describeRequirement() {
        return String.format("it is only supported for %s:%s and above", artifactId, minimumVersion.getVersionString());
    }
}
