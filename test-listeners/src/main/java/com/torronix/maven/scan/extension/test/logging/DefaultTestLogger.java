package com.torronix.maven.scan.extension.test.logging;

/**
 * Writes to the test JVM's standard error, which Surefire passes on to the build output.
 */
public final class DefaultTestLogger implements TestLogger {

    @Override
    public void log(String message) {
        System.err.println("[test listener] " + message);
    }

    @Override
    public void log(String message, Throwable t) {
        log(message);
        t.printStackTrace();
    }
}
