/*
 * Result of a store, carrying only the number of entries in the stored archive.
 */
package com.torronix.maven.common.buildcache.spi;

public class StoreResult {

    private final long archiveEntryCount;

    public StoreResult(
            long archiveEntryCount
    ) {
        this.archiveEntryCount = archiveEntryCount;
    }

    public long getArchiveEntryCount() {
        return archiveEntryCount;
    }
}
