/*
 * Builds and memoizes file-system snapshots of a root path filtered by include and exclude pattern
 * lists. Each distinct pair of lists gets one shared predicate, and each snapshot is keyed by the
 * interned absolute root plus that predicate. Snapshots are cleared at the start of each execution
 * and at session end, while predicates persist. Each regular file's hash is obtained through
 * CachingFileHasher together with the time taken just before its attributes were read. Missing
 * roots produce a missing-file snapshot, and hashFile answers null for directories and missing
 * files.
 */
package com.torronix.maven.filehash;

import com.torronix.maven.events.ChangeListener;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Iterables;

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

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.gradle.api.internal.file.pattern.PatternMatcher;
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

/**
 * Memoizes snapshots per root path and include/exclude lists for one execution. File hashes go
 * through CachingFileHasher, whose cache is not cleared here.
 */
@Singleton
public class FileSnapshotCache extends AbstractMavenLifecycleParticipant implements ChangeListener {
    private final Interner<String> interner;
    private final CachingFileHasher fileHasher;
    /**
     * Never cleared. Equal include/exclude lists map to one predicate instance for the life of
     * this singleton.
     */
    private final ConcurrentMap<MatcherKey, RelativePathPredicate> matchers = new ConcurrentHashMap<>();
    /**
     * Cleared by beforeExecution and afterSessionEnd, so a snapshot is reused only within one
     * execution.
     */
    private final ConcurrentMap<SnapshotKey, FileSystemLocationSnapshot> snapshots = new ConcurrentHashMap<>();

    @Inject
    public FileSnapshotCache(Interner<String> stringInterner, CachingFileHasher fileHasher) {
        this.interner = stringInterner;
        this.fileHasher = fileHasher;
    }

    public FileSystemSnapshot snapshot(File root) {
        // Empty lists build a predicate that accepts every path.
        return snapshotMatching(root, Collections.emptyList(), Collections.emptyList());
    }

    public FileSystemSnapshot snapshotMatching(File root, List<String> includes, List<String> excludes) {
        // List equality is order-sensitive, so includes ["a","b"] and ["b","a"] produce two
        // different keys and two predicates.
        MatcherKey matcherKey = new MatcherKey(includes, excludes);
        RelativePathPredicate matcher = matchers.computeIfAbsent(matcherKey, key -> new RelativePathPredicate(key));
        SnapshotKey snapshotKey = new SnapshotKey(interner.intern(root.getAbsolutePath()), matcher);
        // The snapshot is computed at most once per key until the map is cleared. A regular-file
        // or missing root ignores the matcher.
        return snapshots.computeIfAbsent(snapshotKey, path -> snapshotFile(root, matcher));
    }

    /**
     * Returns null when the file does not exist or is a directory. Otherwise it returns the
     * content hash, served from the hasher's cache when the entry is still valid.
     */
    public HashCode hashFile(File file) {
        if (file.exists()) {
            // The time is taken before the attributes are read, so it is never later than the
            // metadata it accompanies.
            Instant attributeTime = Instant.now();
            BasicFileAttributes attributes = readAttributes(file);

            if (attributes.isDirectory()) {
                return null;
            } else {
                return snapshotRegularFile(file, attributes, attributeTime).getHash();
            }
        } else {
            return null;
        }
    }

    private FileSystemLocationSnapshot snapshotFile(File root, RelativePathPredicate pathMatcher) {
        if (root.exists()) {
            Instant attributeTime = Instant.now();
            BasicFileAttributes attributes = readAttributes(root);
            if (attributes.isDirectory()) {
                return snapshotDirectory(root, pathMatcher, attributeTime);
            } else {
                return snapshotRegularFile(root, attributes, attributeTime);
            }
        } else {
            // Path and name are interned like those of existing files, so missing snapshots share
            // strings with the rest of the cache.
            return new MissingFileSnapshot(interner.intern(root.getAbsolutePath()), interner.intern(root.getName()));
        }
    }

    private FileSystemLocationSnapshot snapshotDirectory(File directory, RelativePathPredicate pathMatchersAllowed, Instant attributeTime) {
        // Only the length-and-modified-time variant is supported, so the snapshotter must supply
        // metadata for each file. That metadata is paired with one time stamp taken before the
        // walk began.
        return new DirectorySnapshotter(new FileHasher() {
            @Override
            public HashCode hash(File file) {
                throw new UnsupportedOperationException();
            }

            @Override
            public HashCode hash(File file, long length, long lastModified) {
                return fileHasher.hashFile(file, new FileMetadata(length, lastModified), attributeTime);
            }
        }, interner).snapshot(directory.getAbsolutePath(), pathMatchersAllowed, new AtomicBoolean());
    }

    private RegularFileSnapshot snapshotRegularFile(File file, BasicFileAttributes attributes, Instant attributeTime) {
        String absolutePath = interner.intern(file.getAbsolutePath());
        String name = interner.intern(file.getName());
        // Metadata comes from the attributes already read, so the file's attributes are read only
        // once.
        FileMetadata metadata = FileMetadata.from(attributes);
        HashCode hash = fileHasher.hashFile(file, metadata, attributeTime);
        return new RegularFileSnapshot(absolutePath, name, hash, metadata);
    }

    private BasicFileAttributes readAttributes(File file) {
        try {
            // Errors while reading attributes, such as the file vanishing after the exists check,
            // are rethrown unchecked with the path in the message.
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not read attributes of file '%s'.", file.getAbsolutePath()), e);
        }
    }

    @Override
    public void beforeExecution() {
        snapshots.clear();
    }

    @Override
    public void afterExecution(Map<String, ? extends FileSystemSnapshot> resultingSnapshots) {
    }

    public void afterSessionEnd(MavenSession session) {
        // Clearing here drops the snapshots when the session ends.
        snapshots.clear();
    }

    /**
     * Two requests match only if they have the same absolute root and equal predicates, which
     * compare by their include/exclude lists.
     */
    private static class SnapshotKey {
        private final String root;
        private final RelativePathPredicate matcher;

        private SnapshotKey(String root, RelativePathPredicate relativePathMatcher) {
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

    /**
     * Holds the caller's lists by reference, so a list must not be changed once it has been used
     * as a key, or its hash code would shift.
     */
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

    private static class RelativePathPredicate implements SnapshottingFilter.DirectoryWalkerPredicate {
        private static final PatternMatcher MATCH_NOTHING = PatternMatcher.MATCH_ALL.negate();

        private final MatcherKey key;
        private final PatternMatcher matcher;

        private RelativePathPredicate(MatcherKey key) {
            this.key = key;
            // Non-empty includes are joined with OR, starting from a matcher that rejects
            // everything, so a path passes if any include pattern matches it.
            PatternMatcher include = key.includes.isEmpty()
                    ? PatternMatcher.MATCH_ALL
                    : key.includes.stream().map(pattern -> PatternMatcherFactory.getPatternMatcher(true, true, pattern)).reduce(MATCH_NOTHING, PatternMatcher::or);
            // With no excludes, nothing is excluded. Otherwise a path matching any exclude pattern
            // is rejected.
            PatternMatcher exclude = key.excludes.isEmpty()
                    ? MATCH_NOTHING
                    : key.excludes.stream().map(pattern -> PatternMatcherFactory.getPatternMatcher(false, true, pattern)).reduce(MATCH_NOTHING, PatternMatcher::or);
            this.matcher = include.and(exclude.negate());
        }

        @Override
        public boolean test(Path path, String name, boolean isDirectory, BasicFileAttributes attrs, Iterable<String> relativePathWithoutName) {
            // Segments are the parent path relative to the root plus the name, for example
            // ["src","main","App.java"], and the second argument is true for files.
            return matcher.test(
                Iterables.toArray(Iterables.concat(relativePathWithoutName, Collections.singleton(name)), String.class),
                !isDirectory
            );
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RelativePathPredicate other = (RelativePathPredicate) o;
            // Equality delegates to the key so that SnapshotKey treats predicates built from equal
            // lists as the same.
            return key.equals(other.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
