/*
 * Holds the plugin's display name and the two system property names that EnvConfiguration reads to
 * detect the plugin and its port.
 */
package com.torronix.maven.scan.extension.internal.ide;

public final class DevelocityIdePluginConstants {
    public static final String pluginName = "Develocity IDE Plugin";

    public static final String enabledPropertyName = "com.torronix.develocity.ide.plugin";
    public static final String portPropertyName = "com.torronix.develocity.ide.plugin.port";
}
