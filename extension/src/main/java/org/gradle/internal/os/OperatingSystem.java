package org.gradle.internal.os;

/**
 * The operating system this JVM runs on, shown as name, version and architecture.
 */
public final class OperatingSystem {
    private static final OperatingSystem CURRENT = new OperatingSystem(
        System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));

    private final String name;
    private final String version;
    private final String arch;

    private OperatingSystem(String name, String version, String arch) {
        this.name = name;
        this.version = version;
        this.arch = arch;
    }

    public static OperatingSystem current() {
        return CURRENT;
    }

    @Override
    public String toString() {
        return name + " " + version + " " + arch;
    }
}
