package org.gradle.internal.snapshot;

import java.util.List;

import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;

/**
 * A directory and its children. The hash covers each child's name, type and hash in the given
 * order, so children should come sorted by name.
 */
public class DirectorySnapshot extends FileSystemLocationSnapshot {
    private static final HashCode DIRECTORY_SIGNATURE = MissingFileSnapshot.signature("DIRECTORY");

    private final List<FileSystemLocationSnapshot> children;
    private final HashCode hash;

    public DirectorySnapshot(String absolutePath, String name, List<FileSystemLocationSnapshot> children) {
        super(absolutePath, name);
        this.children = children;
        Hasher hasher = Hashing.newHasher();
        hasher.putHash(DIRECTORY_SIGNATURE);
        for (FileSystemLocationSnapshot child : children) {
            hasher.putString(child.getName());
            hasher.putString(child.getType().name());
            hasher.putHash(child.getHash());
        }
        this.hash = hasher.hash();
    }

    public List<FileSystemLocationSnapshot> getChildren() {
        return children;
    }

    @Override
    public FileType getType() {
        return FileType.Directory;
    }

    @Override
    public HashCode getHash() {
        return hash;
    }

    @Override
    public void accept(FileSystemSnapshotVisitor visitor) {
        if (!visitor.preVisitDirectory(this)) {
            return;
        }
        for (FileSystemLocationSnapshot child : children) {
            child.accept(visitor);
        }
        visitor.postVisitDirectory(this);
    }
}
