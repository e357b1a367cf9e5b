package org.gradle.internal.snapshot;

import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.HashCode;

public class RegularFileSnapshot extends FileSystemLocationSnapshot {
    private final HashCode hash;
    private final FileMetadata metadata;

    public RegularFileSnapshot(String absolutePath, String name, HashCode hash, FileMetadata metadata) {
        super(absolutePath, name);
        this.hash = hash;
        this.metadata = metadata;
    }

    public FileMetadata getMetadata() {
        return metadata;
    }

    @Override
    public FileType getType() {
        return FileType.RegularFile;
    }

    @Override
    public HashCode getHash() {
        return hash;
    }

    @Override
    public void accept(FileSystemSnapshotVisitor visitor) {
        visitor.visitFile(this);
    }
}
