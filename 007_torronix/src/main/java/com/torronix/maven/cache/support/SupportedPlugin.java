/*
 * Lists plugins by artifact id, each with the lowest version that is supported. Checks a given
 * plugin version against that minimum and builds the text that explains the limit.
 */
package com.torronix.maven.cache.support;

import com.torronix.scan.common.util.Version;

public enum SupportedPlugin {
    COMPILER("maven-compiler-plugin", "3.1"),
    SUREFIRE("maven-surefire-plugin", "2.12.4"),
    JAXB("maven-jaxb2-plugin", "0.12.3"),
    JAVADOC("maven-javadoc-plugin", "2.7"),
    CHECKSTYLE("maven-checkstyle-plugin", "2.14");

    private final String artifactId;
    private final Version minimumVersion;

    SupportedPlugin(String artifactId, String minimumVersion) {
        this.artifactId = artifactId;
        this.minimumVersion = Version.parse(minimumVersion);
    }

    /**
     * Parses the given version string on each call and compares it with the minimum parsed when
     * the constant was created.
     */
    public boolean isSupported(String pluginVersion) {
        return Version.parse(pluginVersion).isAtLeast(minimumVersion);
    }

    public String getSupportMessage() {
        return String.format("it is only supported for %s:%s and above", artifactId, minimumVersion.asString());
    }
}
