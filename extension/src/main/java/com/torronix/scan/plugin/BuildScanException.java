package com.torronix.scan.plugin;

/**
 * Signals that a build scan related exception was encountered.
 */
public class BuildScanException extends RuntimeException {

    public BuildScanException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause so its stack trace is reported with this one.
     */
    public BuildScanException(String message, Throwable cause) {
        super(message, cause);
    }
}
