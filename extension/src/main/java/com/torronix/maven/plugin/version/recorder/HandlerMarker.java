/*
 * Declares an empty package-private interface that has no members at all.
 */
package com.torronix.maven.plugin.version.recorder;

interface HandlerMarker {
}
