package com.torronix.scan.plugin;

/**
 * Signals a configuration validation failure due to an invalid setting.
 */
public final class InvalidConfigException extends BuildScanException {

    /**
     * Message only; this exception carries no cause and the class is final.
     */
    public InvalidConfigException(String message) {
        super(message);
    }
}
