/*
 * Remote build cache settings: enabled by default, storing off by default, with one final nested
 * server configuration.
 */
package com.torronix.maven.common.configuration.model;

public class RemoteBuildCacheConfiguration {
    public boolean enabled = true;
    public boolean storeEnabled = false;
    public final RemoteBuildCacheServerConfiguration server = new RemoteBuildCacheServerConfiguration();
}
