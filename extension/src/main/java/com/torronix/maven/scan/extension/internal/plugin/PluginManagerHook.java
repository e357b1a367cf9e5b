/*
 * Marker interface with no members, which ScopedBuildPluginManager implements.
 */
package com.torronix.maven.scan.extension.internal.plugin;

public interface PluginManagerHook
{
}
