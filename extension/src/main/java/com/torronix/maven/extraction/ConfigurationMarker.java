package com.torronix.maven.extraction;

/**
 * Marker interface.
 */
interface ConfigurationMarker {
}
