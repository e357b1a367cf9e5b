/*
 * Immutable holder for a plugin's group id, artifact id and version as read by a PluginReader;
 * only the version is marked as possibly null.
 */
package com.torronix.maven.scan.extension.internal.plugin;

import com.torronix.scan.eventmodel.Nullable;

public class PluginCoordinates {
	
	private final String groupId;
	private final String artifactId;
	private final String version;
	
	public PluginCoordinates(String groupId, String artifactId, String version) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public String getArtifactId() {
		return artifactId;
	}
	
	@Nullable
	public String getVersion() {
		return version;
	}
}
