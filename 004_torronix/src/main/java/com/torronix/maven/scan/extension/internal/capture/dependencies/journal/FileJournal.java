/*
 * Adds an on-disk location to the fingerprint set and writes the fingerprints as a flat binary
 * file. createIfEnabled decides whether journaling is on by looking for a marker file, first below
 * the storage directory and then below the user home. writeJournal adds the directory of the
 * running Maven wrapper distribution, skips writing when nothing was recorded, and otherwise
 * writes each fingerprint as an 8-byte big-endian long into a new, uniquely named file. Files go
 * into a versioned subdirectory of the chosen cache directory.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.journal;

import com.torronix.enterprise.java.function.Unchecked;
import com.torronix.scan.plugin.internal.logging.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Fingerprint journal written below an artifact cache directory.
 *
 * <p>Enabled when one of these marker files exists:
 * <ul>
 *   <li>{@code <storage directory>/artifact-cache/.enable-file-journal}</li>
 *   <li>{@code ~/.m2/.develocity/artifact-cache/.enable-file-journal}</li>
 * </ul>
 */
class FileJournal extends FileHashSet {

    // The journal directory name carries the journal layout version.
    private static final String JOURNAL_VERSION = "1";
    /**
     * Resolves to "file-journal-1".
     */
    private static final String JOURNAL_DIR_NAME = "file-journal-" + JOURNAL_VERSION;
    private static final String FILE_NAME_PREFIX = "journal-";
    private static final String FILE_SUFFIX = ".bin";
    private static final String ENABLE_MARKER_NAME = ".enable-file-journal";
    private static final String CACHE_DIR_NAME = "artifact-cache";
    /**
     * Relative path, resolved against the user home in createIfEnabled.
     */
    private static final Path DEFAULT_CACHE_PATH = Paths.get(".m2", ".develocity", CACHE_DIR_NAME);

    private final Path cacheDirectory;
    private final Logger logger;

    FileJournal(Logger logger, Path artifactCacheDirectory) {
        this.logger = logger;
        this.cacheDirectory = artifactCacheDirectory;
    }

    static Optional<FileJournal> createIfEnabled(Logger logger, Path storageDirectory, Path userHome) {
        // Prefer the cache below the storage directory, falling back to the
        // default location below the user home.
        Path customCacheDirectory = storageDirectory.resolve(CACHE_DIR_NAME);
        // The marker must be a regular file, so a directory with that name does not enable
        // journaling; when both locations have a marker, the storage directory wins.
        if (Files.isRegularFile(customCacheDirectory.resolve(ENABLE_MARKER_NAME))) {
            return Optional.of(new FileJournal(logger, customCacheDirectory));
        }

        Path defaultCacheDirectory = userHome.resolve(DEFAULT_CACHE_PATH);
        if (Files.isRegularFile(defaultCacheDirectory.resolve(ENABLE_MARKER_NAME))) {
            return Optional.of(new FileJournal(logger, defaultCacheDirectory));
        }

        return Optional.empty();
    }

    void writeJournal() throws IOException {
        // Runs before the emptiness check, so a run with no resolved files still writes a journal
        // when a wrapper distribution directory is found.
        addMavenJarHash();

        if (fingerprints.isEmpty()) {
            logger.debug("No dependency files to journal");
            return;
        }

        writeEntries();
    }

    private void writeEntries() throws IOException {
        Path directory = journalDirectory();
        Files.createDirectories(directory);

        // Every execution writes a fresh journal file.
        Path journalFile = createUniqueJournalFile(directory);
        // No header or count is written: the file size is eight bytes per fingerprint, so 3
        // entries give 24 bytes, in the set's iteration order rather than insertion order.
        try (OutputStream rawOutput = Files.newOutputStream(journalFile);
             DataOutputStream out = new DataOutputStream(rawOutput)) {
            for (long fp : fingerprints) {
                out.writeLong(fp);
            }
        }
        logger.debug("Wrote Develocity file journal with " + fingerprints.size() + " entries to " + journalFile);
    }

    private static Path createUniqueJournalFile(Path directory) throws IOException {
        // Include process id and wall clock time, retrying with an offset on collision.
        for (int attempt = 0; ; attempt++) {
            Path candidate = directory.resolve(
                FILE_NAME_PREFIX + currentProcessId() + "-" + (System.currentTimeMillis() + attempt) + FILE_SUFFIX
            );
            try {
                // createFile fails if the file exists, which is how a name collision is detected;
                // the empty file is then filled by writeEntries.
                Files.createFile(candidate);
                return candidate;
            } catch (IOException e) {
                if (attempt >= 20) {
                    throw new IOException("Failed to create unique journal file after 20 attempts", e);
                }
            }
        }
    }

    // Records the Maven wrapper distribution directory that holds the running Maven, if any.
    private void addMavenJarHash() {
        try {
            // Finds where MavenCli was loaded from and converts that URL to a Path; a null code
            // source, a failed conversion or a missing class ends in a swallowed exception, so
            // nothing is added.
            Optional.ofNullable(Class.forName("org.apache.maven.cli.MavenCli").getProtectionDomain().getCodeSource().getLocation())
                .map(url -> Unchecked.call(url::toURI))
                .map(Paths::get)
                .filter(Files::exists)
                .flatMap(FileJournal::findWrapperDistDir)
                .map(Path::toString)
                .ifPresent(path -> {
                    // The directory path string is hashed the same way as dependency files.
                    long hash = pathHash(path);
                    fingerprints.add(hash);
                });
        } catch (ClassNotFoundException | RuntimeException ignored) {
        }
    }

    /**
     * Climbs up to five parents and returns the ancestor whose grandparent is named "dists" and
     * great-grandparent "wrapper"; for .../wrapper/dists/d/h/lib/x.jar the first step fails at
     * lib, the second returns .../wrapper/dists/d/h.
     */
    static Optional<Path> findWrapperDistDir(Path start) {
        Path current = start;
        for (int i = 0; i < 5; i++) {
            current = current.getParent();
            if (current == null) {
                return Optional.empty();
            }

            Path markerCandidate = current.getParent();
            if (markerCandidate != null) {
                Path dists = markerCandidate.getParent();
                if (dists != null && "dists".equals(dists.getFileName().toString())) {
                    Path wrapper = dists.getParent();
                    if (wrapper != null && "wrapper".equals(wrapper.getFileName().toString())) {
                        return Optional.of(current);
                    }
                }
            }
        }
        return Optional.empty();
    }

    private Path enableMarkerFile() {
        return cacheDirectory.resolve(ENABLE_MARKER_NAME);
    }

    // Journals are kept in a directory namespaced by the journal layout version.
    Path journalDirectory() {
        return cacheDirectory.resolve(JOURNAL_DIR_NAME);
    }

    private static String currentProcessId() {
        // The runtime name usually has the form pid@host, and the part before the first "@" is
        // taken; without an "@" the whole name is used.
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }
}
