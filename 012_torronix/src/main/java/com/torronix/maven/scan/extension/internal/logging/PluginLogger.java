/*
 * Adapts the Logger2 interface onto a Plexus Logger. Lifecycle and styled messages go to info, and
 * the other methods map to the level of the same name. isEnabled only reports the flag given at
 * construction.
 */
package com.torronix.maven.scan.extension.internal.logging;

import com.torronix.scan.plugin.internal.logging.Logger2;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.codehaus.plexus.logging.Logger;

public final class PluginLogger implements Logger2 {

    private final Logger logger;

    private final boolean errorEnabled;

    public PluginLogger(Logger logger, boolean errorEnabled) {
        this.logger = logger;
        this.errorEnabled = errorEnabled;
    }

    @Override
    public void lifecycle(String msg) {
        logger.info(msg);
    }

    @Override
    public void lifecycleWithCause(String msg, Throwable e) {
        // The cause is logged as a second info message holding its printed stack trace, rather
        // than being passed as a throwable as in the other WithCause methods.
        logger.info(msg);
        logger.info(stackTraceToString(e));
    }

    @Override
    public void logStyled(Logger2.Style identifier, String msg) {
        // the style is ignored
        logger.info(msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void warnWithCause(String msg, Throwable e) {
        logger.warn(msg, e);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void errorWithCause(String msg, Throwable e) {
        // Only the error variant appends a colon to the message before the cause.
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

    @Override
    public boolean isEnabled() {
        // The flag is only returned; no logging method here checks it.
        return errorEnabled;
    }

    @SuppressFBWarnings("INFORMATION_EXPOSURE_THROUGH_AN_ERROR_MESSAGE")
    private static String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        // The stack trace is printed into an in-memory buffer and decoded with the platform
        // default charset.
        throwable.printStackTrace(printStream);
        printStream.flush();
        return new String(outputStream.toByteArray());
    }
}
