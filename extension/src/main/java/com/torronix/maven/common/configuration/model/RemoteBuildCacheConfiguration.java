/*
 * Remote build cache settings: enabled by default, storing off by default, with server settings
 * that always exist.
 */
package com.torronix.maven.common.configuration.model;

public class RemoteBuildCacheConfiguration {

    public boolean enabled = true;

    public boolean storeEnabled;

    public final ServerConfiguration server = new ServerConfiguration();

}
