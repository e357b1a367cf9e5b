/*
 * Implements every logging call as a no-op and always reports itself disabled.
 */
package com.torronix.scan.plugin.internal.logging;

public final class NoOpBuildScanLogger implements BuildScanLogger {

    @Override
    public void logInfo(String msg) {
    }

    @Override
    public void logStyled(MessageStyle style, String msg) {

    }

    @Override
    public void logDebug(String msg) {
    }

    @Override
    public void logWarning(String msg) {
    }

    @Override
    public void logError(String msg, Throwable cause) {
    }

    @Override
    public void logThrowable(String msg, Throwable cause) {
    }

    /**
     * Returning false makes callers that test isEnabled, such as the publishing handler, skip
     * building their failure messages.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }
}
