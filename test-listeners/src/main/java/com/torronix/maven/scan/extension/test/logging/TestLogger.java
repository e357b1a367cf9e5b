package com.torronix.maven.scan.extension.test.logging;

/**
 * Reports problems of the test listeners from inside the test JVM.
 */
public interface TestLogger {

    void log(String message);

    void log(String message, Throwable t);

}
