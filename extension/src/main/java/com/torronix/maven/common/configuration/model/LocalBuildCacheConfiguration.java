/*
 * Local build cache settings: enabled by default, a directory that stays null until set, and a
 * cleanup object that always exists.
 */
package com.torronix.maven.common.configuration.model;

import java.io.File;

public class LocalBuildCacheConfiguration {

    public boolean enabled = true;

    public File directory;

    public final LocalBuildCacheCleanupConfiguration cleanup = new LocalBuildCacheCleanupConfiguration();

}
