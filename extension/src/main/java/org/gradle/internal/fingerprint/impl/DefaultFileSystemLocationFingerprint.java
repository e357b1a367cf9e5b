package org.gradle.internal.fingerprint.impl;

import org.gradle.internal.file.FileType;
import org.gradle.internal.fingerprint.FileSystemLocationFingerprint;
import org.gradle.internal.hash.HashCode;

class DefaultFileSystemLocationFingerprint implements FileSystemLocationFingerprint {
    private final String normalizedPath;
    private final FileType type;
    private final HashCode contentHash;

    DefaultFileSystemLocationFingerprint(String normalizedPath, FileType type, HashCode contentHash) {
        this.normalizedPath = normalizedPath;
        this.type = type;
        this.contentHash = contentHash;
    }

    @Override
    public String getNormalizedPath() {
        return normalizedPath;
    }

    @Override
    public HashCode getNormalizedContentHash() {
        return contentHash;
    }

    @Override
    public FileType getType() {
        return type;
    }
}
