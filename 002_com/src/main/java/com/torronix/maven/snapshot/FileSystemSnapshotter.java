/*
 * Builds and caches snapshots of single files and directory trees, keyed by the interned absolute
 * root path plus a path matcher built from include and exclude patterns. Every request goes
 * through getOrComputeSnapshot: the matcher comes from a per-pattern cache, and then the snapshot
 * map either returns a stored entry or computes one. recomputeSnapshot always computes a fresh
 * snapshot and overwrites the stored one. Computing reads the root's attributes and then either
 * walks a directory or hashes a single file, and every file hash is obtained from
 * CachingFileHasher so unchanged files need not be read again. The snapshot cache is emptied when
 * snapshotting starts and on close, while matchers persist for the lifetime of the instance.
 */
package com.torronix.maven.snapshot;

import com.torronix.maven.caching.execution.events.SnapshottingListener;
import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Iterables;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.a.a.a.b.b.l;
import org.a.c.h.j;
import org.a.c.h.k;
import org.a.c.h.q;
import org.a.c.h.s;
import org.a.c.h.z;

@Singleton
public class FileSystemSnapshotter implements SnapshottingListener, MavenLifecycleListener {

    private final Interner<String> stringInterner;
    private final CachingFileHasher fileHasher;
    /**
     * Matchers depend only on the pattern lists, so they are kept for the whole lifetime of the
     * instance and never cleared.
     */
    private final ConcurrentMap<PatternKey, PatternMatcher> matchers = new ConcurrentHashMap<>();
    /**
     * Holds at most one snapshot per root path and matcher. It is cleared by snapshottingStarted
     * and by close.
     */
    private final ConcurrentMap<SnapshotKey, j> snapshots = new ConcurrentHashMap<>();

    @Inject
    public FileSystemSnapshotter(Interner<String> stringInterner, CachingFileHasher fileHasher) {
        this.stringInterner = stringInterner;
        this.fileHasher = fileHasher;
    }

    /**
     * Returns the snapshot for a given file path, computing it if it is not cached.
     */
    public j snapshot(File root) {
        return getOrComputeSnapshot(root, PatternKey.EMPTY, false);
    }

    /**
     * Computes a new snapshot for a given file path, replacing any cached one.
     */
    public j recomputeSnapshot(File root) {
        return getOrComputeSnapshot(root, PatternKey.EMPTY, true);
    }

    /**
     * Returns the snapshot for a given file path, where the list of files can be further filtered by a set of patterns.
     */
    public j snapshotWithFilters(File root, List<String> includes, List<String> excludes) {
        // Empty include and exclude lists resolve to PatternKey.EMPTY, so this call shares cache
        // entries with snapshot(root).
        return getOrComputeSnapshot(root, PatternKey.of(includes, excludes), false);
    }

    private j getOrComputeSnapshot(File root, PatternKey matcherKey, boolean recompute) {
        // computeIfAbsent returns the same matcher instance for equal keys, so equal pattern lists
        // yield equal SnapshotKeys.
        PatternMatcher matcher = matchers.computeIfAbsent(matcherKey, PatternMatcher::create);
        // The root is interned so that repeated keys for the same path share one string.
        SnapshotKey snapshotKey = new SnapshotKey(stringInterner.intern(root.getAbsolutePath()), matcher);
        if (recompute) {
            // The fresh snapshot replaces any stored one through put, so later snapshot calls for
            // this key see it.
            j snapshot = computeSnapshot(root, matcher);
            snapshots.put(snapshotKey, snapshot);
            return snapshot;
        }
        // computeSnapshot runs inside computeIfAbsent, so concurrent callers for the same key wait
        // for one computation instead of walking the tree twice.
        return snapshots.computeIfAbsent(snapshotKey, unused -> computeSnapshot(root, matcher));
    }

    /**
     * Returns null for a missing path or a directory. For a regular file it goes through
     * snapshotFile without storing a snapshot, although CachingFileHasher still caches the hash.
     */
    @Nullable
    public org.a.c.c.c getFileHash(File file) {
        if (file.exists()) {
            // The time is taken before the attributes are read and is handed to the hasher as the
            // moment the metadata was seen.
            Instant attributeTime = Instant.now();
            BasicFileAttributes attributes = readAttributes(file);
            if (attributes.isDirectory()) {
                return null;
            }
            return snapshotFile(file, attributes, attributeTime).d();
        }
        return null;
    }

    /**
     * Picks one of three results: a directory walk, a single-file snapshot, or, when the root does
     * not exist, a q built from the interned path and name.
     */
    private j computeSnapshot(File root, PatternMatcher pathMatcher) {
        if (root.exists()) {
            Instant attributeTime = Instant.now();
            BasicFileAttributes attributes = readAttributes(root);
            if (attributes.isDirectory()) {
                return snapshotDirectory(root, pathMatcher, attributeTime);
            } else {
                return snapshotFile(root, attributes, attributeTime);
            }
        } else {
            return new q(
                stringInterner.intern(root.getAbsolutePath()),
                stringInterner.intern(root.getName()),
                org.a.c.a.b.a.DIRECT
            );
        }
    }

    /**
     * Runs the walk with an anonymous adapter. Its one-argument a is unsupported and throws, while
     * its three-argument a rebuilds metadata from the length and modified time the walk supplies
     * and asks CachingFileHasher for the hash. Every file in the walk uses the single
     * attributeTime taken in computeSnapshot.
     */
    private j snapshotDirectory(File directory, PatternMatcher pathMatchersAllowed, Instant attributeTime) {
        return new org.a.c.h.a.a(new org.a.c.c.b() {
            public org.a.c.c.c a(File file) {
                throw new UnsupportedOperationException();
            }

            @Override
            public org.a.c.c.c a(File file, long length, long lastModified) {
                return fileHasher.getHash(file, org.a.c.a.a.a.a(lastModified, length, org.a.c.a.b.a.DIRECT), attributeTime);
            }
        }, stringInterner, Collections.emptyList(), new org.a.c.h.a.b.b_2())
        .a(
            directory.getAbsolutePath(),
            pathMatchersAllowed,
            new AtomicBoolean()
        );
    }

    /**
     * Metadata is built from the modified time in milliseconds and the size in the attributes
     * already read, so the file is not queried again. The hasher then compares this metadata
     * against its cached entry.
     */
    private s snapshotFile(File file, BasicFileAttributes attributes, Instant attributeTime) {
        String absolutePath = stringInterner.intern(file.getAbsolutePath());
        String name = stringInterner.intern(file.getName());
        org.a.c.a.b metadata = org.a.c.a.a.a.a(
            attributes.lastModifiedTime().toMillis(),
            attributes.size(),
            org.a.c.a.b.a.DIRECT
        );
        org.a.c.c.c hash = fileHasher.getHash(file, metadata, attributeTime);
        return new s(
            absolutePath,
            name,
            hash,
            metadata
        );
    }


    /**
     * I/O failures are rethrown unchecked with the path, so a root removed between the exists()
     * check and this read surfaces as UncheckedIOException.
     */
    private static BasicFileAttributes readAttributes(File file) {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not read attributes of file '%s'.", file.getAbsolutePath()), e);
        }
    }

    @Override
    public void snapshottingStarted() {
        // Each snapshotting run starts with no stored snapshots and so reads the current file
        // state, while file hashes stay cached in CachingFileHasher.
        snapshots.clear();
    }

    @Override
    public void snapshottingFinished(Map<String, ? extends k> resultingSnapshots) {

    }

    @Override
    public void close() {
        snapshots.clear();
    }

    /**
     * Equality uses the root string and the matcher, and the matcher's own equality compares only
     * its PatternKey.
     */
    private static class SnapshotKey {
        private final String root;
        private final PatternMatcher relativePathMatcher;

        private SnapshotKey(String root, PatternMatcher relativePathMatcher) {
            this.root = root;
            this.relativePathMatcher = relativePathMatcher;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SnapshotKey that = (SnapshotKey) o;
            return root.equals(that.root) && relativePathMatcher.equals(that.relativePathMatcher);
        }

        @Override
        public int hashCode() {
            return Objects.hash(root, relativePathMatcher);
        }
    }

    /**
     * Lists are compared by content and order, so includes [a, b] and [b, a] give two keys and two
     * matchers. The key keeps the lists as passed, so they must not change while the key is in
     * use.
     */
    private static class PatternKey {
        private static final PatternKey EMPTY = new PatternKey(Collections.emptyList(), Collections.emptyList());

        private final List<String> includes;
        private final List<String> excludes;

        /**
         * When both lists are empty this returns the shared EMPTY instance, so the common
         * unfiltered case reuses one key.
         */
        private static PatternKey of(List<String> includes, List<String> excludes) {
            if (includes.isEmpty() && excludes.isEmpty()) {
                return EMPTY;
            } else {
                return new PatternKey(includes, excludes);
            }
        }

        private PatternKey(List<String> includes, List<String> excludes) {
            this.includes = includes;
            this.excludes = excludes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PatternKey that = (PatternKey) o;
            return includes.equals(that.includes) && excludes.equals(that.excludes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(includes, excludes);
        }
    }

    private static class PatternMatcher implements z.a {
        private static final PatternMatcher EMPTY_MATCHER = new PatternMatcher(PatternKey.EMPTY, org.a.a.a.b.b.k.a);
        private static final org.a.a.a.b.b.k MATCH_NONE = org.a.a.a.b.b.k.a.a();

        private final PatternKey key;
        private final org.a.a.a.b.b.k patternMatcher;

        /**
         * An EMPTY key returns the shared EMPTY_MATCHER. Otherwise each include pattern is built
         * with l.a(true, true, pattern) and each exclude pattern with l.a(false, true, pattern),
         * and each list is folded from MATCH_NONE with k::b. An empty include list uses k.a
         * instead, an empty exclude list uses MATCH_NONE, and the final matcher is
         * include.a(exclude.a()).
         */
        private static PatternMatcher createMatcher(PatternKey key) {
            if (key.equals(PatternKey.EMPTY)) {
                return EMPTY_MATCHER;
            }
            org.a.a.a.b.b.k include = key.includes.isEmpty() ? org.a.a.a.b.b.k.a : key.includes.stream()
                .map(pattern -> l.a(true, true, pattern))
                .reduce(MATCH_NONE, org.a.a.a.b.b.k::b);
            org.a.a.a.b.b.k exclude = key.excludes.isEmpty() ? MATCH_NONE : key.excludes.stream()
                .map(pattern -> l.a(false, true, pattern))
                .reduce(MATCH_NONE, org.a.a.a.b.b.k::b);
            return new PatternMatcher(key, include.a(exclude.a()));
        }

        private PatternMatcher(PatternKey key, org.a.a.a.b.b.k patternMatcher) {
            this.key = key;
            this.patternMatcher = patternMatcher;
        }

        /**
         * The relative path segments are copied into a new array on every call, and the flag
         * passed along is true for anything that is not a directory.
         */
        @Override
        public boolean a(Path path, String name, boolean isDirectory, Iterable<String> relativePath) {
            return patternMatcher.a(Iterables.toArray(relativePath, String.class), !isDirectory);
        }

        /**
         * Matchers are equal by key alone, which lets SnapshotKey treat matchers built from equal
         * pattern lists as the same.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PatternMatcher matcher = (PatternMatcher) o;
            return key.equals(matcher.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        /**
         * Named factory used as the method reference in matchers.computeIfAbsent; it delegates to
         * createMatcher.
         */
        static PatternMatcher create(PatternKey key) {
            return createMatcher(key);
        }
    }
}
