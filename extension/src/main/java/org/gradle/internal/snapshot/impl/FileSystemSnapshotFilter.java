package org.gradle.internal.snapshot.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BiPredicate;

import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshotVisitor;

/**
 * Rebuilds a snapshot with only the locations a predicate keeps. The predicate gets each location
 * and the names of its parents below the root; a dropped directory drops its children too.
 * Directories keep their place even when all their children are dropped.
 */
public final class FileSystemSnapshotFilter {
    private FileSystemSnapshotFilter() {
    }

    public static FileSystemSnapshot filterSnapshot(BiPredicate<FileSystemLocationSnapshot, Iterable<String>> predicate, FileSystemSnapshot unfiltered) {
        List<FileSystemLocationSnapshot> roots = new ArrayList<>();
        unfiltered.accept(new FileSystemSnapshotVisitor() {
            private final Deque<List<FileSystemLocationSnapshot>> levels = new ArrayDeque<>();
            private final Deque<String> relativePath = new ArrayDeque<>();

            @Override
            public boolean preVisitDirectory(DirectorySnapshot directory) {
                if (!predicate.test(directory, relativePath)) {
                    return false;
                }
                if (!levels.isEmpty()) {
                    relativePath.addLast(directory.getName());
                }
                levels.push(new ArrayList<>());
                return true;
            }

            @Override
            public void visitFile(FileSystemLocationSnapshot file) {
                if (predicate.test(file, relativePath)) {
                    (levels.isEmpty() ? roots : levels.peek()).add(file);
                }
            }

            @Override
            public void postVisitDirectory(DirectorySnapshot directory) {
                List<FileSystemLocationSnapshot> children = levels.pop();
                DirectorySnapshot filtered = children.equals(directory.getChildren())
                    ? directory
                    : new DirectorySnapshot(directory.getAbsolutePath(), directory.getName(), children);
                if (levels.isEmpty()) {
                    roots.add(filtered);
                } else {
                    relativePath.removeLast();
                    levels.peek().add(filtered);
                }
            }
        });
        if (roots.isEmpty()) {
            return FileSystemSnapshot.EMPTY;
        }
        if (roots.size() == 1) {
            return roots.get(0);
        }
        return visitor -> roots.forEach(root -> root.accept(visitor));
    }
}
