/*
 * Reads the group, artifact and version from either a Maven 4 API Plugin or a legacy model Plugin
 * into PluginCoordinates, and supports tells callers whether toCoordinates can handle a given
 * object.
 */
package com.torronix.maven.scan.extension.internal.plugin;

import com.torronix.nullability.Nullable;

import org.apache.maven.model.Plugin;

public class CompositePluginAdapter implements PluginReader {
	@Override
	public boolean supports(@Nullable Object plugin) {
		return plugin instanceof org.apache.maven.api.model.Plugin || plugin instanceof Plugin;
	}

	@Override
	public PluginCoordinates toCoordinates(Object plugin) {
		if (plugin instanceof org.apache.maven.api.model.Plugin) {
			org.apache.maven.api.model.Plugin compositePlugin = (org.apache.maven.api.model.Plugin)plugin;
			return new PluginCoordinates(compositePlugin.getGroupId(), compositePlugin.getArtifactId(), compositePlugin.getVersion());
		}

		if (plugin instanceof Plugin) {
			Plugin legacyPlugin = (Plugin)plugin;
			return new PluginCoordinates(legacyPlugin.getGroupId(), legacyPlugin.getArtifactId(), legacyPlugin.getVersion());
		}

		// Reached for any other type; a null argument fails here with NullPointerException while
		// the message is built.
		throw new IllegalArgumentException("Unsupported plugin class: " + plugin.getClass().getName());
	}
}
