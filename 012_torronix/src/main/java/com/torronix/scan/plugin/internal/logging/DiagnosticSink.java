/*
 * Receives internal diagnostic text at info, warning or error level, the info level optionally
 * with a causing exception.
 */
package com.torronix.scan.plugin.internal.logging;

/**
 * Internal diagnostics output.
 */
public interface DiagnosticSink {

    void info(String text);

    void warn(String text);

    void error(String text);

    void infoWithCause(String text, Exception cause);
}
