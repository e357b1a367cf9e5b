/*
 * BuildScanLogger that discards every message and reports itself as disabled, so callers that
 * check isEnabled skip all of their report-building work.
 */
package com.torronix.scan.plugin.internal.logging;

public final class NullLogger implements BuildScanLogger {

    @Override
    public void info(String message) {
    }

    @Override
    public void info(LogStyle style, String message) {
    }

    @Override
    public void warn(String message) {
    }

    @Override
    public void infoWithCause(String message, Throwable e) {
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void warnWithCause(String message, Throwable e) {
    }

    @Override
    public void debugWithCause(String message, Throwable e) {
    }

    @Override
    public boolean isEnabled() {
        // False makes the isEnabled guards in DefaultBuildScanPublisher skip every report.
        return false;
    }
}
