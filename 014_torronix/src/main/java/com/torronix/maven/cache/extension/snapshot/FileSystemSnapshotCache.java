/*
 * Builds and memoizes Gradle file system snapshots of single files and directory trees, keyed by
 * absolute path plus the include/exclude patterns that filter a directory walk. Each snapshot call
 * turns its patterns into a MatcherKey, then looks up or builds the matching predicate in one map.
 * It then reuses a stored snapshot or computes a new one: a missing-file snapshot, a regular file
 * snapshot hashed by the injected hasher, or a filtered directory walk. recomputeSnapshot
 * overwrites the stored entry instead of reusing it. clear and reset drop all stored snapshots but
 * keep the predicates, which depend only on the pattern lists.
 */
package com.torronix.maven.cache.extension.snapshot;

import com.torronix.annotation.Cached;
import com.torronix.develocity.agent.maven.cache.lifecycle.CacheLifecycle;
import com.torronix.maven.cache.extension.listener.SnapshotResultListener;
import com.torronix.maven.common.concurrent.ThreadSafe;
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

import javax.inject.Inject;

import org.gradle.api.internal.file.pattern.PatternMatcher;
import org.gradle.api.internal.file.pattern.PatternMatcherFactory;
import org.gradle.internal.file.FileMetadata;
import org.gradle.internal.file.impl.DefaultFileMetadata;
import org.gradle.internal.hash.FileHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.MissingFileSnapshot;
import org.gradle.internal.snapshot.RegularFileSnapshot;
import org.gradle.internal.snapshot.SnapshottingFilter;
import org.gradle.internal.snapshot.impl.DirectorySnapshotter;
import org.gradle.internal.snapshot.impl.DirectorySnapshotterStatistics;

@ThreadSafe
public class FileSystemSnapshotCache implements CacheLifecycle, SnapshotResultListener {

    private final Interner<String> stringInterner;
    private final FileContentHasher fileHasher;

    /**
     * Maps pattern pairs to predicates and is never cleared. It grows by one entry for each
     * distinct include/exclude pair seen, and list order counts toward what is distinct.
     */
    private final ConcurrentMap<MatcherKey, MatcherPredicate> matcherCache = new ConcurrentHashMap<>();
    private final ConcurrentMap<CacheKey, FileSystemLocationSnapshot> snapshotCache = new ConcurrentHashMap<>();

    @Inject
    public FileSystemSnapshotCache(Interner<String> stringInterner, FileContentHasher fileHasher) {
        this.stringInterner = stringInterner;
        this.fileHasher = fileHasher;
    }

    public FileSystemLocationSnapshot snapshotOf(final File root) {
        return cachedSnapshot(root, MatcherKey.EMPTY_KEY, false);
    }

    /**
     * Computes the snapshot again even when an entry exists and stores the result, so later
     * snapshotOf calls for the same root return this new snapshot.
     */
    public FileSystemLocationSnapshot recomputeSnapshot(final File root) {
        return cachedSnapshot(root, MatcherKey.EMPTY_KEY, true);
    }

    /**
     * With both lists empty, keyOf returns EMPTY_KEY, so this call shares the cache entry that
     * snapshotOf uses for the same root.
     */
    public FileSystemLocationSnapshot snapshotFiltered(final File root, final List<String> includePatterns, final List<String> excludePatterns) {
        return cachedSnapshot(root, MatcherKey.keyOf(includePatterns, excludePatterns), false);
    }

    private FileSystemLocationSnapshot cachedSnapshot(final File root, final MatcherKey matcherKey, boolean recompute) {
        // MatcherPredicate equality follows its key, so equal pattern lists reuse one predicate
        // and produce the same CacheKey.
        final MatcherPredicate matcherPredicate = matcherCache.computeIfAbsent(matcherKey, key -> MatcherPredicate.of(key));
        // The key uses the absolute path without canonicalizing it. A relative 'a' and its
        // absolute form meet in one entry, while 'x/../a' gets a separate one.
        final CacheKey cacheKey = new CacheKey(stringInterner.intern(root.getAbsolutePath()), matcherPredicate);

        if(recompute) {
            final FileSystemLocationSnapshot snapshot = computeSnapshot(root, matcherPredicate);
            snapshotCache.put(cacheKey, snapshot);
            return snapshot;
        } else {
            // ConcurrentHashMap runs the computation at most once per key, and other updates to
            // that key may wait for it. If computeSnapshot throws, the exception reaches the
            // caller and nothing is stored.
            return snapshotCache.computeIfAbsent(cacheKey, k -> computeSnapshot(root, matcherPredicate));
        }
    }

    @Cached
    public HashCode hashOf(final File file) {
        if (file.exists()) {
            // The timestamp is taken before the attributes are read and is passed to the hasher
            // together with them.
            Instant attributeTime = Instant.now();
            BasicFileAttributes fileAttributes = readAttributes(file);
            if (fileAttributes.isDirectory()) {
                // NOTE Until now we do not know the content hash of an included directory
                return null;
            } else {
                return fileSnapshot(file, fileAttributes, attributeTime).getHash();
            }
        } else {
            return null;
        }
    }

    /**
     * The path's state picks the snapshot type: missing gives a MissingFileSnapshot, a directory
     * gives a filtered walk, and anything else gives a regular file snapshot. The predicate is
     * used only for directories, so a file root is snapshotted even when the patterns would reject
     * it.
     */
    private FileSystemLocationSnapshot computeSnapshot(final File root, final MatcherPredicate pathMatcher) {
        if (root.exists()) {
            Instant attributeTime = Instant.now();
            // If the path disappears between exists() and this read, an UncheckedIOException
            // naming the path propagates to the caller.
            BasicFileAttributes fileAttributes = readAttributes(root);
            if (fileAttributes.isDirectory()) {
                return directorySnapshot(root, pathMatcher, attributeTime);
            } else {
                return fileSnapshot(root, fileAttributes, attributeTime);
            }
        } else {
            return new MissingFileSnapshot(stringInterner.intern(root.getAbsolutePath()), stringInterner.intern(root.getName()), FileMetadata.AccessType.DIRECT);
        }
    }

    private FileSystemLocationSnapshot directorySnapshot(File directory, MatcherPredicate pathMatchersAllowed, Instant attributeTime) {
        // Walks the tree with Gradle's DirectorySnapshotter under the given predicate. The
        // consumer passed last discards whatever it receives, so only the returned root snapshot
        // is kept. Every file hash in one walk uses the same attributeTime.
        FileSystemLocationSnapshot fileSystemSnapshot = new DirectorySnapshotter(new FileHasher() {
            // never used
            public HashCode hashContent(File file) {
                throw new UnsupportedOperationException();
            }

            @Override
            public HashCode hash(File file, long length, long lastModified) {
                // Turns the snapshotter's length and modification time into DIRECT file metadata.
                // The hasher thus gets the same kind of input as fileSnapshot gives it for a
                // single file.
                return fileHasher.hash(file, DefaultFileMetadata.file(lastModified, length, FileMetadata.AccessType.DIRECT), attributeTime);
            }
        }, stringInterner, Collections.<String>emptyList(), new DirectorySnapshotterStatistics.Collector())
            .snapshot(directory.getAbsolutePath(), pathMatchersAllowed, Collections.emptyMap(), snapshot -> {});
        return fileSystemSnapshot;
    }

    private RegularFileSnapshot fileSnapshot(File file, BasicFileAttributes fileAttributes, Instant attributeTime) {
        String path = stringInterner.intern(file.getAbsolutePath());
        String name = stringInterner.intern(file.getName());
        // The modification time is converted to milliseconds so that it matches the form the
        // directory walk supplies.
        FileMetadata metadata = DefaultFileMetadata.file(fileAttributes.lastModifiedTime().toMillis(), fileAttributes.size(), FileMetadata.AccessType.DIRECT);
        HashCode hash = fileHasher.hash(file, metadata, attributeTime);
        return new RegularFileSnapshot(path, name, hash, metadata);
    }

    private static BasicFileAttributes readAttributes(File file) {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (IOException e) {
            // Checked IOException is wrapped so that this can run inside computeIfAbsent's lambda.
            throw new UncheckedIOException(String.format("Could not read attributes of file '%s'.", file.getAbsolutePath()), e);
        }
    }

    @Override
    public void clear() {
        // Drops every stored snapshot; matcherCache is left intact.
        snapshotCache.clear();
    }

    @Override
    public void onResultingSnapshots(Map<String, ? extends FileSystemSnapshot> resultingSnapshots) {
        // NO-OP
    }

    @Override
    public void reset() {
        snapshotCache.clear();
    }

    /**
     * Two keys are equal when their interned root paths are equal and their predicates carry equal
     * MatcherKeys.
     */
    private static class CacheKey {

        private final String root;
        private final MatcherPredicate matcher;

        private CacheKey(String root, MatcherPredicate matcher) {
            this.root = root;
            this.matcher = matcher;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey other = (CacheKey) o;
            return root.equals(other.root) && matcher.equals(other.matcher);
        }

        @Override
        public int hashCode() {
            return Objects.hash(root, matcher);
        }
    }

    /**
     * The lists are stored as passed, not copied, and equals and hashCode read them on each call,
     * so they must not change while the key sits in a map. Order counts: includes [a, b] and [b,
     * a] form two keys with the same filter.
     */
    private static class MatcherKey {

        private static final MatcherKey EMPTY_KEY = new MatcherKey(Collections.<String>emptyList(), Collections.<String>emptyList());

        private final List<String> includes;
        private final List<String> excludes;

        /**
         * Null lists are not accepted, because isEmpty on a null list throws NullPointerException.
         */
        private static MatcherKey keyOf(List<String> includePatterns, List<String> excludePatterns) {
            if(includePatterns.isEmpty() && excludePatterns.isEmpty()) {
                return EMPTY_KEY;
            } else {
                return new MatcherKey(includePatterns, excludePatterns);
            }
        }

        private MatcherKey(List<String> includes, List<String> excludes) {
            this.includes = includes;
            this.excludes = excludes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MatcherKey other = (MatcherKey) o;
            return includes.equals(other.includes) && excludes.equals(other.excludes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(includes, excludes);
        }
    }

    private static class MatcherPredicate implements SnapshottingFilter.DirectoryWalkerPredicate {

        private static final MatcherPredicate MATCH_ALL_PREDICATE = new MatcherPredicate(MatcherKey.EMPTY_KEY, PatternMatcher.MATCH_ALL);
        /**
         * Matches nothing, so it is the starting value for OR-ing patterns and the default when
         * there are no excludes.
         */
        private static final PatternMatcher NONE_MATCHER = PatternMatcher.MATCH_ALL.negate();
        private final MatcherKey key;
        private final PatternMatcher patternMatcher;

        private static MatcherPredicate create(MatcherKey key) {
            if (key.equals(MatcherKey.EMPTY_KEY)) {
                return MATCH_ALL_PREDICATE;
            } else {
                // Include matchers are OR-ed from the match-nothing start, so with any includes
                // present a path must match at least one of them.
                PatternMatcher includeMatch = key.includes.isEmpty()
                    ? PatternMatcher.MATCH_ALL
                    : key.includes.stream()
                    .map(includePattern -> PatternMatcherFactory.getPatternMatcher(true, true, includePattern))
                    .reduce(NONE_MATCHER, PatternMatcher::or);

                PatternMatcher excudeMatch = key.excludes.isEmpty()
                    ? NONE_MATCHER
                    : key.excludes.stream()
                    .map(excludePattern -> PatternMatcherFactory.getPatternMatcher(false, true, excludePattern))
                    .reduce(NONE_MATCHER, PatternMatcher::or);

                // Keeps a path when the include side matches and no exclude matches.
                return new MatcherPredicate(key, includeMatch.and(excudeMatch.negate()));
            }
        }

        private MatcherPredicate(MatcherKey key, PatternMatcher patternMatcher) {
            this.key = key;
            this.patternMatcher = patternMatcher;
        }

        @Override
        public boolean test(Path path, String name, boolean isDirectory, Iterable<String> relativePath) {
            // Tests the path segments relative to the walk root, and passes true for a regular
            // file and false for a directory.
            return patternMatcher.test(Iterables.toArray(relativePath, String.class), !isDirectory);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MatcherPredicate other = (MatcherPredicate) o;
            // Equality and hashCode depend only on the key, so predicates built separately from
            // equal lists count as the same predicate.
            return key.equals(other.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        /**
         * Entry point used by matcherCache; for EMPTY_KEY it returns the shared match-all
         * predicate.
         */
        static MatcherPredicate of(MatcherKey key) {
            return create(key);
        }
    }
}
