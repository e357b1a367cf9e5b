/*
 * Outcome of a load: whether the key was found, and the size of the archive involved.
 */
package com.torronix.maven.common.buildcache.spi;

public class LoadResult {

    private final boolean hit;
    private final long archiveSize;

    public LoadResult(
            boolean hit,
            long archiveSize
    ) {
        this.hit = hit;
        this.archiveSize = archiveSize;
    }

    public boolean isHit() {
        return hit;
    }

    public long getArchiveSize() {
        return archiveSize;
    }
}
