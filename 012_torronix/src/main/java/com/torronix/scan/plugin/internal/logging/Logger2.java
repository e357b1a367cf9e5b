/*
 * Logging contract with plain, styled and cause-carrying messages at lifecycle, warning, error and
 * debug levels; isEnabled lets callers skip composing output, and Style selects how logStyled text
 * is presented.
 */
package com.torronix.scan.plugin.internal.logging;

public interface Logger2 {

    void lifecycle(String msg);

    void lifecycleWithCause(String msg, Throwable throwable);

    void logStyled(Logger2.Style style, String msg);

    void warn(String msg);

    void warnWithCause(String msg, Throwable throwable);

    void error(String msg);

    void errorWithCause(String msg, Throwable throwable);

    void debug(String msg);

    void debugWithCause(String msg, Throwable throwable);

    boolean isEnabled();

    enum Style {Normal, Header, UserInput, Identifier, Description, ProgressStatus, Success, SuccessHeader, Failure, FailureHeader, Info, Error}

}
