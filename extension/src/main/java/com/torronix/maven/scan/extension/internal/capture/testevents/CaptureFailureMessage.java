/*
 * Maps each reason why test events could not be captured to a fixed line of advice for the user.
 * forReason is the only way to build an instance, so message is always one of the listed texts.
 */
package com.torronix.maven.scan.extension.internal.capture.testevents;

public final class CaptureFailureMessage {

    /**
     * Each constant has its own case in forReason; a constant added here without a case reaches
     * the default branch and throws IllegalStateException.
     */
    public enum Reason {
        OLD_JAVA_IN_JVM,
        OLD_JAVA_IN_TOOLCHAIN,
        OLD_TESTNG,
        OLD_SUREFIRE,
        OLD_FAILSAFE,
        BROKEN_SUREFIRE,
        BROKEN_FAILSAFE,
        UNSUPPORTED_FRAMEWORK,
        TEST_CAPTURING_FAILURE,
        TEST_OUTPUT_CAPTURING_DISABLED
    }

    /**
     * Callers read this public field directly; it holds only the advice text, not the reason.
     */
    public final String message;

    private CaptureFailureMessage(String message) {
        this.message = message;
    }

    /**
     * A new instance is built on each call. A null reason makes the switch throw
     * NullPointerException before any case is reached.
     */
    public static CaptureFailureMessage forReason(Reason reason) {
        switch (reason) {
            case OLD_JAVA_IN_JVM:
                return new CaptureFailureMessage("Use Java version 1.8 or higher for the jvm setting (see https://maven.apache.org/surefire/maven-surefire-plugin/test-mojo.html#jvm) in Surefire.");
            case OLD_JAVA_IN_TOOLCHAIN:
                return new CaptureFailureMessage("Use Java version 1.8 or higher for the JDK toolchain setting (see https://maven.apache.org/plugins/maven-toolchains-plugin/toolchains/jdk.html) for Surefire.");
            case OLD_TESTNG:
                return new CaptureFailureMessage("Use 'org.testng:testng' version 6.9.13.3 or higher.");
            case OLD_SUREFIRE:
                return new CaptureFailureMessage("Use 'maven-surefire-plugin' version 2.15 or higher.");
            case OLD_FAILSAFE:
                return new CaptureFailureMessage("Use 'maven-failsafe-plugin' version 2.15 or higher.");
            case BROKEN_SUREFIRE:
                return new CaptureFailureMessage("Use 'maven-surefire-plugin' version 2.21.0 or higher due to a bug affecting 2.19 to 2.20.1.");
            case BROKEN_FAILSAFE:
                return new CaptureFailureMessage("Use 'maven-failsafe-plugin' version 2.21.0 or higher due to a bug affecting 2.19 to 2.20.1.");
            case UNSUPPORTED_FRAMEWORK:
                return new CaptureFailureMessage("Use a supported test framework (JUnit 4, JUnit Platform, TestNG).");
            case TEST_CAPTURING_FAILURE:
                return new CaptureFailureMessage("Please check the warning messages in the console log for more details.");
            case TEST_OUTPUT_CAPTURING_DISABLED:
                return new CaptureFailureMessage("Test output cannot be captured when using Surefire in non-forked mode (i.e. forkCount=0).");
            default:
                throw new IllegalStateException("Unsupported reason: " + reason + ".");
        }
    }

}
