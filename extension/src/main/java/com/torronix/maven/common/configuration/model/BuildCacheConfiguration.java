/*
 * Groups the local and remote build cache settings; both parts are created eagerly, so neither is
 * ever null.
 */
package com.torronix.maven.common.configuration.model;

public class BuildCacheConfiguration {

    public final LocalBuildCacheConfiguration local = new LocalBuildCacheConfiguration();

    public final RemoteBuildCacheConfiguration remote = new RemoteBuildCacheConfiguration();

}
