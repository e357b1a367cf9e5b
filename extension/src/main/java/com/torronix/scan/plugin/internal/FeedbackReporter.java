/*
 * Sink for user-facing messages at four levels; error also carries an exception.
 */
package com.torronix.scan.plugin.internal;

public interface FeedbackReporter {

    void info(String message);

    void lifecycle(String message);

    void warn(String message);

    void error(String message, Exception e);

}
