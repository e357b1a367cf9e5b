/*
 * Holds local cache settings: an on/off flag defaulting to false, a directory, and a cleanup
 * section that is always present.
 */
package com.torronix.maven.configuration.model;

import java.io.File;

public class LocalBuildCacheConfiguration {

    public boolean enabled;
    public File directory;
    public final LocalBuildCacheCleanupConfiguration cleanup = new LocalBuildCacheCleanupConfiguration();

}
