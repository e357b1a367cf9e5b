package org.gradle.internal.snapshot.impl;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.gradle.internal.hash.FileHasher;
import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileMetadata;
import org.gradle.internal.snapshot.RegularFileSnapshot;
import org.gradle.internal.snapshot.SnapshottingFilter;

/**
 * Walks a directory into a snapshot tree. Children are sorted by name; files are hashed through
 * the given hasher with their length and modification time.
 */
public class DirectorySnapshotter {
    private final FileHasher hasher;
    private final Interner<String> stringInterner;

    public DirectorySnapshotter(FileHasher hasher, Interner<String> stringInterner) {
        this.hasher = hasher;
        this.stringInterner = stringInterner;
    }

    /**
     * The root itself is always kept. hasBeenFiltered is set when the predicate dropped an entry.
     */
    public FileSystemLocationSnapshot snapshot(String absolutePath, SnapshottingFilter.DirectoryWalkerPredicate predicate, AtomicBoolean hasBeenFiltered) {
        Path root = Paths.get(absolutePath);
        try {
            return snapshotDirectory(root, stringInterner.intern(absolutePath), new ArrayDeque<>(), predicate, hasBeenFiltered);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not snapshot directory '%s'.", absolutePath), e);
        }
    }

    private DirectorySnapshot snapshotDirectory(Path dir, String absolutePath, Deque<String> relativePath, SnapshottingFilter.DirectoryWalkerPredicate predicate, AtomicBoolean hasBeenFiltered) throws IOException {
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            stream.forEach(entries::add);
        }
        entries.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
        List<FileSystemLocationSnapshot> children = new ArrayList<>(entries.size());
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            BasicFileAttributes attrs = Files.readAttributes(entry, BasicFileAttributes.class);
            if (attrs.isDirectory() && isLinkToAncestor(entry, dir)) {
                continue;
            }
            if (predicate != null && !predicate.test(entry, name, attrs.isDirectory(), attrs, relativePath)) {
                hasBeenFiltered.set(true);
                continue;
            }
            String childPath = stringInterner.intern(entry.toString());
            String childName = stringInterner.intern(name);
            if (attrs.isDirectory()) {
                relativePath.addLast(name);
                children.add(snapshotDirectory(entry, childPath, relativePath, predicate, hasBeenFiltered));
                relativePath.removeLast();
            } else {
                FileMetadata metadata = FileMetadata.from(attrs);
                children.add(new RegularFileSnapshot(childPath, childName,
                    hasher.hash(entry.toFile(), metadata.getLength(), metadata.getLastModified()), metadata));
            }
        }
        Path fileName = dir.getFileName();
        return new DirectorySnapshot(absolutePath, stringInterner.intern(fileName == null ? "" : fileName.toString()), children);
    }

    private static boolean isLinkToAncestor(Path entry, Path dir) throws IOException {
        if (!Files.isSymbolicLink(entry)) {
            return false;
        }
        for (Path ancestor = dir; ancestor != null; ancestor = ancestor.getParent()) {
            if (Files.isSameFile(entry, ancestor)) {
                return true;
            }
        }
        return false;
    }
}
