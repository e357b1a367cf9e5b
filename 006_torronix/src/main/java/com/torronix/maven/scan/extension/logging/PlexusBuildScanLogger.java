/*
 * Adapts a Plexus Logger to the BuildScanLogger interface, forwarding each call at the matching
 * level. The identifier overload ignores its identifier. The throwable error overload appends a
 * colon to the message. isErrorEnabled reports the flag fixed at construction, not the logger's
 * own level.
 */
package com.torronix.maven.scan.extension.logging;

import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import org.codehaus.plexus.logging.Logger;

public final class PlexusBuildScanLogger implements BuildScanLogger {

    private final Logger logger;
    private final boolean errorEnabled;

    public PlexusBuildScanLogger(Logger logger, boolean errorEnabled) {
        this.logger = logger;
        this.errorEnabled = errorEnabled;
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void info(LogIdentifier identifier, String msg) {
        logger.info(msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(String msg, Throwable e) {
        logger.error(msg + ":", e);
    }

    @Override
    public void debug(String msg, Throwable e) {
        logger.debug(msg, e);
    }

    @Override
    public boolean isErrorEnabled() {
        return errorEnabled;
    }

}
