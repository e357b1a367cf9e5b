package org.gradle.internal.snapshot;

import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;

public class MissingFileSnapshot extends FileSystemLocationSnapshot {
    private static final HashCode MISSING_HASH = signature("MISSING");

    public MissingFileSnapshot(String absolutePath, String name) {
        super(absolutePath, name);
    }

    static HashCode signature(String type) {
        Hasher hasher = Hashing.newHasher();
        hasher.putString(type);
        return hasher.hash();
    }

    @Override
    public FileType getType() {
        return FileType.Missing;
    }

    @Override
    public HashCode getHash() {
        return MISSING_HASH;
    }

    @Override
    public void accept(FileSystemSnapshotVisitor visitor) {
        visitor.visitFile(this);
    }
}
