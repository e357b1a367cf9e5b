/*
 * Adapts a BuildScanLogger supplier to InternalLogger by fetching the logger on every call, so a
 * logger created on first use is not built until the first message is actually logged.
 */
package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.scan.plugin.internal.InternalLogger;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import java.util.function.Supplier;

public final class SupplierLoggerAdapter implements InternalLogger {

    private final Supplier<BuildScanLogger> loggerSupplier;

    public SupplierLoggerAdapter(Supplier<BuildScanLogger> logger) {
        this.loggerSupplier = logger;
    }

    @Override
    public void error(String msg, Exception e) {
        loggerSupplier.get().logError(msg, e);
    }

    @Override
    public void debug(String msg) {
        loggerSupplier.get().logDebug(msg);
    }
}
