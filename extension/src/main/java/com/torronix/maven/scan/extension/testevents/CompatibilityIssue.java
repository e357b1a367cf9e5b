/*
 * Turns each CompatibilityReason into a fixed, user-facing message telling how to make the test
 * setup supported. Callers read the message through the public final field.
 */
package com.torronix.maven.scan.extension.testevents;

public final class CompatibilityIssue {
    public final String message;

    private CompatibilityIssue(String message) {
        this.message = message;
    }

    /**
     * Each enum constant has its own case. A null reason makes the switch throw
     * NullPointerException.
     */
    public static CompatibilityIssue forReason(CompatibilityReason reason) {
        switch (reason) {
            case OLD_JAVA_IN_JVM:
                return new CompatibilityIssue("Use Java version 1.8 or higher for the jvm setting (see https://maven.apache.org/surefire/maven-surefire-plugin/test-mojo.html#jvm) in Surefire.");
            case OLD_JAVA_IN_TOOLCHAIN:
                return new CompatibilityIssue("Use Java version 1.8 or higher for the JDK toolchain setting (see https://maven.apache.org/plugins/maven-toolchains-plugin/toolchains/jdk.html) for Surefire.");
            case OLD_TESTNG:
                return new CompatibilityIssue("Use 'org.testng:testng' version 6.9.13.3 or higher.");
            case OLD_SUREFIRE:
                return new CompatibilityIssue("Use 'maven-surefire-plugin' version 2.15 or higher.");
            case OLD_FAILSAFE:
                return new CompatibilityIssue("Use 'maven-failsafe-plugin' version 2.15 or higher.");
            case UNSUPPORTED_FRAMEWORK:
                return new CompatibilityIssue("Use a supported test framework (Junit4, Junit5, TestNG).");
            default:
                // This is reached only if a constant is added to CompatibilityReason without a
                // matching case.
                throw new IllegalStateException("Unsupported reason: " + reason + ".");
        }
    }

    /**
     * Version and framework limits that block test event capture, one per message above.
     */
    public enum CompatibilityReason {
        OLD_JAVA_IN_JVM,
        OLD_JAVA_IN_TOOLCHAIN,
        OLD_TESTNG,
        OLD_SUREFIRE,
        OLD_FAILSAFE,
        UNSUPPORTED_FRAMEWORK
    }
}
