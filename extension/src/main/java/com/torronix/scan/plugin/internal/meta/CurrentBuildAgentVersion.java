package com.torronix.scan.plugin.internal.meta;

/**
 * Reads the Build Agent version from a file bundled in this Jar.
 */
public final class CurrentBuildAgentVersion {
    /**
     * Reads the Build Agent version from a resource file visible to this class's class loader.
     * @return A string containing the build agent version.
     */
    public static String get() {
        // The resource is resolved through this class's own loader, so the version comes from the
        // jar containing this class.
        return ResourceReader.read(CurrentBuildAgentVersion.class.getClassLoader(), "com.torronix.buildagent.version.txt", "Version file");
    }

    private CurrentBuildAgentVersion() {}
}
