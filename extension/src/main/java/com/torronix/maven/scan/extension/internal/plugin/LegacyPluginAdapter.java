/*
 * Reads coordinates only from legacy Maven model Plugin objects; toCoordinates casts without a
 * check, so any other type throws ClassCastException.
 */
package com.torronix.maven.scan.extension.internal.plugin;

import com.torronix.scan.eventmodel.Nullable;

import org.apache.maven.model.Plugin;

public class LegacyPluginAdapter implements PluginReader {
	@Override
	public boolean supports(@Nullable Object plugin) {
		return plugin instanceof Plugin;
	}

	@Override
	public PluginCoordinates toCoordinates(Object plugin) {
		Plugin legacyPlugin = (Plugin)plugin;
		return new PluginCoordinates(legacyPlugin.getGroupId(), legacyPlugin.getArtifactId(), legacyPlugin.getVersion());
	}
}
