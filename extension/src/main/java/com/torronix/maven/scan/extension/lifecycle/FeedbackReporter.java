/*
 * Adapts the internal FeedbackReporter interface to a BuildScanLogger that is fetched from the
 * supplier on every call, so a lazy supplier is resolved only when the first message is reported.
 */
package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import java.util.function.Supplier;

public final class FeedbackReporter implements com.torronix.scan.plugin.internal.FeedbackReporter {
    private final Supplier<BuildScanLogger> loggerSupplier;

    public FeedbackReporter(Supplier<BuildScanLogger> loggerSupplier) {
        this.loggerSupplier = loggerSupplier;
    }

    @Override
    public void info(String message) {
        getLogger().info(message);
    }

    @Override
    public void lifecycle(String message) {
        // Lifecycle messages have no level of their own here and are logged as info.
        getLogger().info(message);
    }

    @Override
    public void warn(String msg) {
        getLogger().warn(msg);
    }

    @Override
    public void error(String msg, Exception e) {
        // Errors are logged at warn level with their cause attached.
        getLogger().warnWithCause(msg, e);
    }

    private BuildScanLogger getLogger() {
        return loggerSupplier.get();
    }
}
