package com.torronix.maven.scan.extension.plugins;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable2;

import org.apache.maven.model.Plugin;

// Identifies a plugin by its coordinates; the version is null when the pom names none
public final class PluginId implements Hashable2 {

    private final String groupId;
    private final String artifactId;
    @Nullable
    private final String version;

    private PluginId(String groupId, String artifactId, @Nullable String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public static PluginId of(Plugin plugin) {
        return new PluginId(plugin.getGroupId(), plugin.getArtifactId(), plugin.getVersion());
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

    @Override
    public void hashInto(HashSink sink) {
        sink.putString(groupId);
        sink.putString(artifactId);
        sink.putString(version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PluginId that = (PluginId) o;

        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
        if (artifactId != null ? !artifactId.equals(that.artifactId) : that.artifactId != null) return false;
        return version != null ? version.equals(that.version) : that.version == null;
    }

    @Override
    public int hashCode() {
        int result = groupId != null ? groupId.hashCode() : 0;
        result = 31 * result + (artifactId != null ? artifactId.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }

}
