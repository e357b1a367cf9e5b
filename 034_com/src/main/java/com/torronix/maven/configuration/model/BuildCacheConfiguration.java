/*
 * Groups the local and remote cache settings; both objects are created with the parent, so neither
 * reference is ever null.
 */
package com.torronix.maven.configuration.model;

public class BuildCacheConfiguration {

    public final LocalBuildCacheConfiguration local = new LocalBuildCacheConfiguration();
    public final RemoteBuildCacheConfiguration remote = new RemoteBuildCacheConfiguration();

}
