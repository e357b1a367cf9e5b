/*
 * Declares the logging calls used while publishing build scans: plain, styled, debug, warning,
 * error and throwable messages, and an enabled flag callers can check first. MessageStyle lists
 * the styles for logStyled.
 */
package com.torronix.scan.plugin.internal.logging;

public interface BuildScanLogger {

    void logInfo(String msg);

    void logStyled(MessageStyle style, String msg);

    void logDebug(String msg);

    void logWarning(String msg);

    void logError(String msg, Throwable cause);

    void logThrowable(String msg, Throwable cause);

    boolean isEnabled();

    enum MessageStyle {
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
