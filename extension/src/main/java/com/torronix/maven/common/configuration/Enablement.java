package com.torronix.maven.common.configuration;

/**
 * Whether this instance of the extension is the active one. The extension's event spy decides it
 * once, when Maven creates it; the rest of the extension only reads it.
 */
public interface Enablement {

    boolean isEnabled();

}
