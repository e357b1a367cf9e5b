package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.scan.plugin.internal.logging.Logger2;

import java.util.function.Supplier;

public final class FeedbackReporter implements com.torronix.scan.plugin.internal.FeedbackReporter {
    private final Supplier<Logger2> loggerSupplier;

    public FeedbackReporter(Supplier<Logger2> loggerSupplier) {
        this.loggerSupplier = loggerSupplier;
    }

    @Override
    public void info(String message) {
        getLogger().info(message);
    }

    /**
     * Lifecycle messages are logged at info level.
     */
    @Override
    public void lifecycle(String message) {
        getLogger().info(message);
    }

    @Override
    public void warn(String msg) {
        getLogger().warn(msg);
    }

    /**
     * Errors are logged at warning level with the cause attached.
     */
    @Override
    public void error(String msg, Exception e) {
        getLogger().warnWithCause(msg, e);
    }

    /**
     * Fetched from the supplier on each call, so a lazy supplier defers creating the logger.
     */
    private Logger2 getLogger() {
        return loggerSupplier.get();
    }
}
