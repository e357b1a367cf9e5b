/*
 * Immutable pair of an archive's size and its entry count, used as the result type that
 * ArchiveOperation declares through OperationDescriptor.
 */
package com.torronix.maven.common.buildcache.spi;

public class ArchiveInfo {

    private final long archiveSize;
    private final long archiveEntryCount;

    public ArchiveInfo(
            long archiveSize,
            long archiveEntryCount
    ) {
        this.archiveSize = archiveSize;
        this.archiveEntryCount = archiveEntryCount;
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    public long getArchiveEntryCount() {
        return archiveEntryCount;
    }
}
