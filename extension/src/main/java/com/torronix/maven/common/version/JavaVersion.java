package com.torronix.maven.common.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The feature version of a Java runtime: "1.8" for "1.8.0_292", "11" for "11.0.2" or "17-ea".
 * Update and build numbers are dropped.
 */
public final class JavaVersion {

    private static final Pattern FEATURE_VERSION = Pattern.compile("(1\\.\\d+|\\d+).*");

    public static final JavaVersion VERSION_1_8 = new JavaVersion("1.8");

    private final String version;

    private JavaVersion(String version) {
        this.version = version;
    }

    public static JavaVersion parse(String fullVersion) {
        Matcher matcher = FEATURE_VERSION.matcher(fullVersion);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(String.format("Could not parse Java version '%s'.", fullVersion));
        }
        return new JavaVersion(matcher.group(1));
    }

    public static JavaVersion current() {
        return parse(System.getProperty("java.version"));
    }

    public String getVersion() {
        return version;
    }

    public boolean isAtLeast(JavaVersion other) {
        return feature() >= other.feature();
    }

    private int feature() {
        return Integer.parseInt(version.startsWith("1.") ? version.substring(2) : version);
    }

    @Override
    public String toString() {
        return version;
    }

}
