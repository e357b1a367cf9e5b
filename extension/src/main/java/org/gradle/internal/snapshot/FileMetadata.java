package org.gradle.internal.snapshot;

import java.nio.file.attribute.BasicFileAttributes;

/**
 * Length and modification time of a regular file; equal metadata lets a content hash be reused.
 */
public final class FileMetadata {
    private final long length;
    private final long lastModified;

    public FileMetadata(long length, long lastModified) {
        this.length = length;
        this.lastModified = lastModified;
    }

    public static FileMetadata from(BasicFileAttributes attributes) {
        return new FileMetadata(attributes.size(), attributes.lastModifiedTime().toMillis());
    }

    public long getLength() {
        return length;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileMetadata)) {
            return false;
        }
        FileMetadata that = (FileMetadata) o;
        return length == that.length && lastModified == that.lastModified;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(length) + Long.hashCode(lastModified);
    }
}
