/*
 * Converts plugin model objects of supported types into PluginCoordinates.
 */
package com.torronix.maven.scan.extension.internal.plugin;

import com.torronix.scan.eventmodel.Nullable;

public interface PluginReader {
	boolean supports(@Nullable Object plugin);

	PluginCoordinates toCoordinates(Object plugin);
}
