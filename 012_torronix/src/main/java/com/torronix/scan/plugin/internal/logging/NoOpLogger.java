/*
 * Logger2 that discards every message and reports itself disabled, so callers that check
 * isEnabled, such as ErrorReporter, return before composing output; calls made without that check,
 * such as logStyled for the scan URL, still reach these empty methods.
 */
package com.torronix.scan.plugin.internal.logging;

public final class NoOpLogger implements Logger2 {

    @Override
    public void lifecycle(String msg) {

    }

    @Override
    public void lifecycleWithCause(String msg, Throwable throwable) {

    }

    @Override
    public void logStyled(Style style, String msg) {

    }

    @Override
    public void warn(String msg) {

    }

    @Override
    public void warnWithCause(String msg, Throwable throwable) {

    }

    @Override
    public void error(String msg) {

    }

    @Override
    public void errorWithCause(String msg, Throwable throwable) {

    }

    @Override
    public void debug(String msg) {

    }

    @Override
    public void debugWithCause(String msg, Throwable th) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
