/*
 * Result of a cleanup, carrying only the count of deleted files.
 */
package com.torronix.maven.common.buildcache.spi;

public class CleanupResult {

    private final int deletedFiles;

    public CleanupResult(int deletedFiles) {
        this.deletedFiles = deletedFiles;
    }

    public int getDeletedFiles() {
        return deletedFiles;
    }

}
