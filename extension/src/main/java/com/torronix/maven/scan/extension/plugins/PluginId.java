package com.torronix.maven.scan.extension.plugins;

import com.torronix.maven.scan.extension.internal.plugin.PluginCoordinates;
import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

import java.util.Objects;

import org.apache.maven.model.Plugin;

// Identifies a plugin by its coordinates; the version is null when the pom names none
public final class PluginId extends PluginCoordinates implements Hashable {

    private PluginId(String groupId, String artifactId, String version) {
        super(groupId, artifactId, version);
    }

    public static PluginId of(Plugin plugin) {
        return new PluginId(plugin.getGroupId(), plugin.getArtifactId(), plugin.getVersion());
    }

    @Override
    public void hashInto(HashSink sink) {
        sink.putString(getGroupId());
        sink.putString(getArtifactId());
        sink.putString(getVersion());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PluginId that = (PluginId) o;
        return Objects.equals(getGroupId(), that.getGroupId()) && Objects.equals(getArtifactId(), that.getArtifactId()) && Objects.equals(getVersion(), that.getVersion());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getGroupId(), getArtifactId(), getVersion());
    }

    @Override
    public String toString() {
        return getGroupId() + ":" + getArtifactId() + ":" + getVersion();
    }

}
