/*
 * Logging interface that the publishing code writes through; each message may carry a LogStyle,
 * and isEnabled lets callers skip building reports when output is off.
 */
package com.torronix.scan.plugin.internal.logging;

/**
 * Defines a logging facade that is adapted to the build tool's logger.
 */
public interface BuildScanLogger {

    void info(String message);

    void info(LogStyle style, String message);

    void warn(String message);

    void infoWithCause(String message, Throwable e);

    void debug(String message);

    void warnWithCause(String message, Throwable e);

    void debugWithCause(String message, Throwable e);

    boolean isEnabled();

    /**
     * Styles only tag a message, and how each one is rendered is up to the implementation.
     */
    enum LogStyle {
        Normal,
        Header,
        UserInput,
        Identifier,
        Description,
        ProgressStatus,

        Success,
        SuccessHeader,

        Failure,
        FailureHeader,

        Info,
        Error
    }

}
