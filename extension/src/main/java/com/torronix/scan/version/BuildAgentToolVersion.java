/*
 * Value object tying a build tool type to the tool's version and the build agent's version, with
 * final fields, JSON creation through the annotated constructor, and equality over all three
 * fields.
 */
package com.torronix.scan.version;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

public final class BuildAgentToolVersion {

    /**
     * Shortcut for Maven builds: only the tool type is fixed.
     */
    public static BuildAgentToolVersion forMaven(ToolVersion toolVersion, BuildAgentVersion agentVersion) {
        return new BuildAgentToolVersion(BuildToolType.MAVEN, toolVersion, agentVersion);
    }

    public final BuildToolType toolType;

    public final ToolVersion toolVersion;

    public final BuildAgentVersion agentVersion;

    @JsonCreator
    public BuildAgentToolVersion(
        BuildToolType toolType,
        ToolVersion toolVersion,
        BuildAgentVersion agentVersion
    ) {
        this.toolType = toolType;
        this.toolVersion = toolVersion;
        this.agentVersion = agentVersion;
    }

    /**
     * Compares only the tool version; the agent version plays no part.
     */
    public boolean isToolAtLeast(ToolVersion version) {
        return toolVersion.isAtLeast(version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BuildAgentToolVersion that = (BuildAgentToolVersion) o;

        if (toolType != that.toolType) return false;
        if (!toolVersion.equals(that.toolVersion)) return false;

        return agentVersion.equals(that.agentVersion);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields equals compares with the usual multiplier 31, so equal
        // objects hash alike.
        int result = toolType.hashCode();
        result = 31 * result + toolVersion.hashCode();
        result = 31 * result + agentVersion.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints the display name and version strings instead of the fields' own toString output.
        return "BuildAgentToolVersion{" +
            "toolType=" + toolType.getDisplayName() +
            ", toolVersion=" + toolVersion.getVersionString() +
            ", agentVersion=" + agentVersion.getVersionString() +
            '}';
    }

}
