/*
 * Holds two remote cache flags, both false by default, together with server settings created with
 * the object.
 */
package com.torronix.maven.configuration.model;

public class RemoteBuildCacheConfiguration {

    public boolean enabled;
    public boolean storeEnabled;

    public final ServerConfiguration server = new ServerConfiguration();

}
