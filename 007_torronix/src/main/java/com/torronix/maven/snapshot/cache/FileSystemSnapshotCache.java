/*
 * Produces Gradle file system snapshots of paths and memoizes each result per absolute root and
 * include/exclude pattern lists until the next scan starts or the Maven session ends. Directory
 * trees are walked by Gradle's DirectorySnapshotter, which filters entries through a PathMatcher
 * and gets file hashes from FileHashCache, so unchanged files are not re-read across scans.
 * Matchers persist for the life of the singleton, while cached snapshots are dropped at each scan
 * start and at session end. Both caches are concurrent maps, so callers on different threads share
 * results.
 */
package com.torronix.maven.snapshot.cache;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Iterables;
import com.torronix.maven.snapshot.core.lifecycle.SnapshotScanListener;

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
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.gradle.api.file.RelativePath;
import org.gradle.api.internal.file.pattern.PatternMatcherFactory;
import org.gradle.internal.hash.FileHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.snapshot.FileMetadata;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.MissingFileSnapshot;
import org.gradle.internal.snapshot.RegularFileSnapshot;
import org.gradle.internal.snapshot.SnapshottingFilter;
import org.gradle.internal.snapshot.impl.DirectorySnapshotter;

@Singleton
public class FileSystemSnapshotCache extends AbstractMavenLifecycleParticipant implements SnapshotScanListener {
    private final Interner<String> interner;
    private final FileHashCache hashCache;
    /**
     * Equal pattern lists map to one matcher instance, reused across scans.
     */
    private final ConcurrentMap<MatcherKey, PathMatcher> matchers = new ConcurrentHashMap<>();
    /**
     * Keyed by interned root path plus matcher; a missing root is cached too, as a
     * MissingFileSnapshot, until the next clear.
     */
    private final ConcurrentMap<SnapshotKey, FileSystemLocationSnapshot> snapshots = new ConcurrentHashMap<>();

    @Inject
    public FileSystemSnapshotCache(Interner<String> stringInterner, FileHashCache fileHasher) {
        this.interner = stringInterner;
        this.hashCache = fileHasher;
    }

    public FileSystemSnapshot snapshot(File root) {
        return snapshotFiltered(root, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Lists are compared in order, so ["a","b"] and ["b","a"] yield separate matchers and separate
     * cached snapshots; empty includes match everything.
     */
    public FileSystemSnapshot snapshotFiltered(File root, List<String> includes, List<String> excludes) {
        MatcherKey matcherKey = new MatcherKey(includes, excludes);
        PathMatcher matcher = matchers.computeIfAbsent(matcherKey, PathMatcher::new);
        SnapshotKey snapshotKey = new SnapshotKey(interner.intern(root.getAbsolutePath()), matcher);
        // computeIfAbsent runs snapshotRoot at most once per key while it stays cached, so
        // concurrent callers with the same key get the same snapshot.
        return snapshots.computeIfAbsent(snapshotKey, path -> snapshotRoot(root, matcher));
    }

    /**
     * Bypasses the snapshot map and matchers: returns null for a missing path or a directory,
     * otherwise the content hash, reused from FileHashCache when still valid.
     */
    public HashCode hashFile(File file) {
        if (file.exists()) {
            // Captured before the attributes are read so the time handed to FileHashCache does not
            // postdate the metadata it describes.
            Instant attributeTime = Instant.now();
            BasicFileAttributes attributes = readAttributes(file);
            return attributes.isDirectory()
                    ? null
                    : snapshotFile(file, attributes, attributeTime).getHash();
        }
        return null;
    }

    private FileSystemLocationSnapshot snapshotRoot(File root, PathMatcher pathMatcher) {
        if (root.exists()) {
            Instant attributeTime = Instant.now();
            BasicFileAttributes attributes = readAttributes(root);
            // A root that is a plain file becomes a single RegularFileSnapshot; the matcher is not
            // applied to it.
            return attributes.isDirectory()
                    ? snapshotDirectory(root, pathMatcher, attributeTime)
                    : snapshotFile(root, attributes, attributeTime);
        } else {
            return new MissingFileSnapshot(interner.intern(root.getAbsolutePath()), interner.intern(root.getName()));
        }
    }

    private FileSystemLocationSnapshot snapshotDirectory(File directory, PathMatcher pathMatchersAllowed, Instant attributeTime) {
        // A fresh snapshotter is built per directory; its hasher closes over this walk's
        // attributeTime, so every file in the tree is judged against the same reading time.
        return new DirectorySnapshotter(
            new FileHasher() {
                public HashCode hash(File file) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public HashCode hash(File file, long length, long lastModified) {
                    // Length and modification time come from the walker, letting FileHashCache
                    // skip reading files whose metadata matches and whose entry is old enough.
                    return hashCache.hash(file, new FileMetadata(length, lastModified), attributeTime);
                }
            },
            interner
        )
        .snapshot(directory.getAbsolutePath(), pathMatchersAllowed, new AtomicBoolean());
    }

    private RegularFileSnapshot snapshotFile(File file, BasicFileAttributes attributes, Instant attributeTime) {
        String absolutePath = interner.intern(file.getAbsolutePath());
        String name = interner.intern(file.getName());
        FileMetadata metadata = FileMetadata.from(attributes);
        HashCode hash = hashCache.hash(file, metadata, attributeTime);
        return new RegularFileSnapshot(absolutePath, name, hash, metadata);
    }

    private BasicFileAttributes readAttributes(File file) {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not read attributes of file '%s'.", file.getAbsolutePath()), e);
        }
    }

    @Override
    public void markScanStart() {
        // Forces the next scan to walk the file system again, while file hashes survive in
        // FileHashCache.
        snapshots.clear();
    }

    @Override
    public void recordSnapshots(Map<String, ? extends FileSystemSnapshot> resultingSnapshots) {
    }

    @Override
    public void afterSessionEnd(MavenSession session) {
        // Cleared here as well so no snapshot outlives the session.
        snapshots.clear();
    }


    private static class SnapshotKey {
        private final String root;
        private final PathMatcher matcher;

        /**
         * root is interned by the caller; equality still uses equals, so interning only saves
         * memory.
         */
        private SnapshotKey(String root, PathMatcher relativePathMatcher) {
            this.root = root;
            this.matcher = relativePathMatcher;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SnapshotKey that = (SnapshotKey) o;
            return root.equals(that.root) && matcher.equals(that.matcher);
        }

        @Override
        public int hashCode() {
            return Objects.hash(root, matcher);
        }
    }

    private static class MatcherKey {
        private final List<String> includes;
        private final List<String> excludes;

        private MatcherKey(List<String> includes, List<String> excludes) {
            this.includes = includes;
            this.excludes = excludes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MatcherKey that = (MatcherKey) o;
            return includes.equals(that.includes) && excludes.equals(that.excludes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(includes, excludes);
        }
    }

    /**
     * Decides which entries the directory walker keeps by testing each entry's path, relative to
     * the snapshot root, against the include and exclude patterns.
     */
    private static class PathMatcher implements SnapshottingFilter.DirectoryWalkerPredicate {

        private final MatcherKey key;
        private final Predicate<RelativePath> predicate;

        private PathMatcher(MatcherKey key) {
            this.key = key;
            // Include patterns are OR-ed starting from an always-false predicate; with no
            // includes, every path passes.
            Predicate<RelativePath> include = key.includes.isEmpty()
                    ? path -> true
                    : key.includes.stream()
                         .map(pattern -> PatternMatcherFactory.getPatternMatcher(true, true, pattern))
                         .reduce(path -> false, Predicate::or);
            // Excludes are OR-ed the same way; the first flag given to the pattern matcher factory
            // is true for includes and false for excludes.
            Predicate<RelativePath> exclude = key.excludes.isEmpty()
                    ? path -> false
                    : key.excludes.stream()
                         .map(pattern -> PatternMatcherFactory.getPatternMatcher(false, true, pattern))
                         .reduce(path -> false, Predicate::or);
            // An exclude always wins: a path matching both an include and an exclude is rejected.
            this.predicate = include.and(exclude.negate());
        }

        @Override
        public boolean test(Path path, String name, boolean isDirectory, BasicFileAttributes attrs, Iterable<String> relativePathWithoutName) {
            // Example: relativePathWithoutName ["src","main"] and name "App.java" for a file give
            // segments src/main/App.java with the file flag true; for a directory the flag is
            // false.
            RelativePath relativePath = new RelativePath(!isDirectory, Iterables.toArray(Iterables.concat(relativePathWithoutName, Collections.singleton(name)), String.class));
            return predicate.test(relativePath);
        }

        /**
         * Equality rests only on the key, so two matchers built from equal pattern lists are
         * interchangeable in SnapshotKey.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PathMatcher matcher = (PathMatcher) o;
            return key.equals(matcher.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }


}
