package org.gradle.internal.fingerprint.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.gradle.api.internal.changedetection.state.FingerprintCache;
import org.gradle.api.internal.file.pattern.PatternMatcher;
import org.gradle.api.internal.file.pattern.PatternMatcherFactory;
import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.DefaultStreamHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;
import org.gradle.internal.hash.StreamHasher;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classpath entries in classpath order. A jar counts by its entries, each by its name and content,
 * in name order, with timestamps and directory entries left out; any other root file by its
 * content. A class directory counts by its files' paths below it and their content. Files whose
 * path inside the jar or directory matches an ignored pattern are left out. Directories count only
 * through their files, and a root file's own name not at all.
 */
public class ClasspathFingerprintingStrategy extends AbstractFingerprintingStrategy {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClasspathFingerprintingStrategy.class);
    private static final StreamHasher contentHasher = new DefaultStreamHasher();

    private final PatternMatcher ignoredFiles;
    private final HashCode ignoredFilesHash;
    private final FingerprintCache fingerprintCache;

    /**
     * @param ignoredFiles Ant-style patterns, matched against a file's path inside its jar or class
     * directory
     */
    public ClasspathFingerprintingStrategy(String identifier, Collection<String> ignoredFiles, FingerprintCache fingerprintCache) {
        super(identifier);
        PatternMatcher matcher = PatternMatcher.MATCH_ALL.negate();
        Hasher hasher = Hashing.newHasher();
        for (String pattern : ignoredFiles) {
            matcher = matcher.or(PatternMatcherFactory.getPatternMatcher(false, true, pattern));
            hasher.putString(pattern);
        }
        this.ignoredFiles = matcher;
        this.ignoredFilesHash = hasher.hash();
        this.fingerprintCache = fingerprintCache;
    }

    @Override
    String normalizedPath(FileSystemLocationSnapshot location, Deque<String> relativePath) {
        if (location.getType() != FileType.RegularFile) {
            return null;
        }
        if (relativePath.isEmpty()) {
            return "";
        }
        return ignoredFiles.test(relativePath.toArray(new String[0]), true) ? null : String.join("/", relativePath);
    }

    /**
     * A root file's hash is kept in the fingerprint cache, keyed by its content hash together with
     * the ignored patterns, so an unchanged jar is not opened again.
     */
    @Override
    HashCode normalizedContentHash(FileSystemLocationSnapshot location, Deque<String> relativePath) {
        if (!relativePath.isEmpty()) {
            return location.getHash();
        }
        Hasher key = Hashing.newHasher();
        key.putHash(location.getHash());
        key.putHash(ignoredFilesHash);
        return fingerprintCache.computeIfAbsent(location.getAbsolutePath(), key.hash(), hash -> hashRootFile(location));
    }

    private HashCode hashRootFile(FileSystemLocationSnapshot file) {
        LOGGER.debug("Fingerprinting classpath entry '{}'", file.getAbsolutePath());
        try (ZipFile jar = new ZipFile(file.getAbsolutePath())) {
            SortedMap<String, ZipEntry> entries = new TreeMap<>();
            Enumeration<? extends ZipEntry> jarEntries = jar.entries();
            while (jarEntries.hasMoreElements()) {
                ZipEntry entry = jarEntries.nextElement();
                if (!entry.isDirectory() && !ignoredFiles.test(entry.getName().split("/"), true)) {
                    entries.put(entry.getName(), entry);
                }
            }
            Hasher hasher = Hashing.newHasher();
            for (ZipEntry entry : entries.values()) {
                hasher.putString(entry.getName());
                try (InputStream content = jar.getInputStream(entry)) {
                    hasher.putHash(contentHasher.hash(content));
                }
            }
            return hasher.hash();
        } catch (ZipException e) {
            // Not a jar: the file counts by its content.
            return file.getHash();
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not read classpath entry '%s'.", file.getAbsolutePath()), e);
        }
    }
}
