/*
 * Adapts the build scan logger interface to a Plexus Logger, sending each call to the Plexus
 * method of the same level and passing any cause along as the throwable.
 */
package com.torronix.maven.scan.extension.logging;

import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import org.codehaus.plexus.logging.Logger;

/**
 * Routes build scan log calls to a Plexus logger.
 */
public final class LoggerAdapter implements BuildScanLogger {

    private final Logger logger;
    /**
     * Read only by isEnabled, so it does not change which calls reach the logger.
     */
    private final boolean errorEnabled;

    public LoggerAdapter(Logger logger, boolean errorEnabled) {
        this.logger = logger;
        this.errorEnabled = errorEnabled;
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    /**
     * The style identifier is dropped, so the message is logged as plain info text.
     */
    @Override
    public void info(LogStyle identifier, String msg) {
        logger.info(msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void infoWithCause(String msg, Throwable e) {
        logger.info(msg, e);
    }

    @Override
    public void warnWithCause(String msg, Throwable e) {
        logger.warn(msg, e);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable e) {
        // Appends a colon to the message before passing the throwable.
        logger.error(msg + ":", e);
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    @Override
    public void debugWithCause(String msg, Throwable e) {
        logger.debug(msg, e);
    }

    /**
     * Reports the flag given at construction, not any enabled state of the Plexus logger itself.
     */
    @Override
    public boolean isEnabled() {
        return errorEnabled;
    }
}
