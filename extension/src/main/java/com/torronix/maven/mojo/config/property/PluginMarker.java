/*
 * Declares an empty package-private interface that has no members at all.
 */
package com.torronix.maven.mojo.config.property;

interface PluginMarker {
}
