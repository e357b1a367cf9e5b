package com.torronix.maven.scan.extension.logging;

import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import org.codehaus.plexus.logging.Logger;

/**
 * Routes build scan log calls to a Plexus logger.
 */
public final class LoggerAdapter implements BuildScanLogger {

    private final Logger logger;
    private final boolean errorEnabled;

    public LoggerAdapter(Logger logger, boolean errorEnabled) {
        this.logger = logger;
        this.errorEnabled = errorEnabled;
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void info(LogStyle identifier, String msg) {
        logger.info(msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void warn(String msg, Throwable e) {
        logger.warn(msg, e);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(String msg, Throwable e) {
        // Appends a colon to the message before passing the throwable.
        logger.error(msg + ":", e);
    }

    @Override
    public void debug(String msg, Throwable e) {
        logger.debug(msg, e);
    }

    @Override
    public boolean isEnabled() {
        return errorEnabled;
    }
}
