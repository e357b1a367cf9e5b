/*
 * Gathers 64-bit fingerprints of the absolute paths of files used during a build and writes them
 * to a new binary file in a versioned directory under the cache directory. The static open method
 * picks the cache directory by checking for the marker file in the plugin cache's artifact-cache
 * directory first and the user-home default second. Callers add files throughout the build and
 * then call writeJournal, which also tries to add the Maven wrapper distribution directory. Hashes
 * are kept in a set, so a path added many times is written once.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.journal;

import com.torronix.enterprise.java.util.Unchecked;
import com.torronix.maven.extension.internal.dep.com.google.common.hash.Hashing;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongSet;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.logging.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Optional;

/**
 * Collects hashes of dependency file paths during a Maven build and writes them
 * as a binary journal file to the file journal directory.
 *
 * <p>The journal is only created if the enable marker file is present in the artifact cache directory.
 * If the marker file is not present, the journal does not do anything.</p>
 *
 * <p>Each journal file contains 64-bit path hashes in big-endian order.</p>
 */
class ArtifactJournal {

    private static final String JOURNAL_VERSION = "1";

    /**
     * Resolves to "file-journal-1"; the directory name changes with JOURNAL_VERSION.
     */
    private static final String FILE_JOURNAL_DIR_NAME = "file-journal" + '-' + JOURNAL_VERSION;

    private static final String JOURNAL_FILE_PREFIX = "journal-";
    private static final String JOURNAL_FILE_SUFFIX = ".bin";

    private static final String ENABLE_MARKER_FILE = ".enable-file-journal";

    private static final String ARTIFACT_CACHE_DIR = "artifact-cache";

    /**
     * Relative; open resolves it against the user home directory.
     */
    private static final Path DEFAULT_CACHE_DIR = Paths.get(".m2", ".develocity", ARTIFACT_CACHE_DIR);

    private final Logger logger;
    private final Path cacheDirectory;

    private final LongSet fileHashes = new LongOpenHashSet();

    ArtifactJournal(Logger logger, Path cacheDirectory) {
        this.logger = logger;
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * The plugin cache location wins when both markers exist; the marker must be a regular file,
     * so a directory with that name does not enable the journal.
     */
    static Optional<ArtifactJournal> open(Logger logger, Path pluginCacheDir, Path userHome) {
        Path candidate = pluginCacheDir.resolve(ARTIFACT_CACHE_DIR);
        if (Files.isRegularFile(candidate.resolve(ENABLE_MARKER_FILE))) {
            return Optional.of(new ArtifactJournal(logger, candidate));
        }

        candidate = userHome.resolve(DEFAULT_CACHE_DIR);
        if (Files.isRegularFile(candidate.resolve(ENABLE_MARKER_FILE))) {
            return Optional.of(new ArtifactJournal(logger, candidate));
        }

        return Optional.empty();
    }

    /**
     * A null file is ignored, which lets callers pass event files that may be absent.
     */
    void addDependencyFile(@Nullable File file) {
        if (file == null) {
            return;
        }
        long hash = hashPath(file.getAbsolutePath());
        fileHashes.add(hash);
    }

    /**
     * The wrapper location is added before the emptiness check, so it alone can cause a file to be
     * written. Each call writes a new file holding every hash collected so far.
     */
    void writeJournal() throws IOException {
        addMavenCliLocation();

        if (fileHashes.isEmpty()) {
            logger.debug("No dependency files to journal");
            return;
        }

        writeJournalFile();
    }

    /**
     * Backslashes become forward slashes, so the Windows and Unix spellings of the same path hash
     * alike; letter case is not changed. The result is FarmHash's 64-bit fingerprint of the UTF-8
     * bytes.
     */
    static long hashPath(String absolutePath) {
        String normalized = absolutePath.replace('\\', '/');
        return Hashing.farmHashFingerprint64().hashString(normalized, StandardCharsets.UTF_8).asLong();
    }

    private void writeJournalFile() throws IOException {
        Path journalDirectory = getJournalDirectory();
        Files.createDirectories(journalDirectory);

        Path journalFile = createUniqueJournalFile(journalDirectory);
        // Each hash is written as 8 big-endian bytes with no header, so the file length is 8 times
        // the entry count, in the set's iteration order.
        try (OutputStream rawOutput = Files.newOutputStream(journalFile);
             DataOutputStream output = new DataOutputStream(rawOutput)) {
            for (long fileHash : fileHashes) {
                output.writeLong(fileHash);
            }
        }

        logger.debug("Wrote Develocity file journal with " + fileHashes.size() + " entries to " + journalFile);
    }

    /**
     * The name is journal-<pid>-<millis+attempt>.bin. createFile fails if the name exists, so each
     * retry bumps the time part by one; the loop gives up once the try with attempt 20 fails.
     */
    private static Path createUniqueJournalFile(Path journalDirectory) throws IOException {
        for (int attempt = 0; ; attempt++) {
            Path candidate = journalDirectory.resolve(
                JOURNAL_FILE_PREFIX + getProcessId() + '-' + (System.currentTimeMillis() + attempt) + JOURNAL_FILE_SUFFIX
            );
            try {
                Files.createFile(candidate);
                return candidate;
            } catch (IOException e) {
                if (attempt >= 20) {
                    throw new IOException("Failed to create unique journal file after 20 attempts", e);
                }
            }
        }
    }

    /**
     * Finds the jar that holds MavenCli and walks up to a wrapper distribution directory. A
     * missing class, a null code source, or any runtime failure is ignored, so the journal is
     * still written without this entry.
     */
    private void addMavenCliLocation() {
        try {
            ProtectionDomain protectionDomain = Class.forName("org.apache.maven.cli.MavenCli")
                .getProtectionDomain();

            CodeSource codeSource = protectionDomain.getCodeSource();
            Optional.ofNullable(codeSource.getLocation())
                .map(url -> Unchecked.call(url::toURI))
                .map(Paths::get)
                .filter(Files::exists)
                .flatMap(ArtifactJournal::findWrapperHome)
                .map(Path::toString)
                .ifPresent(file -> {
                    long hash = hashPath(file);
                    fileHashes.add(hash);
                });
        } catch (ClassNotFoundException | RuntimeException ex) {
            // ignore
        }
    }

    /**
     * Checks up to five ancestor levels for a layout of wrapper/dists/<x>/<y>/<parentFile>.
     * Example: for .../wrapper/dists/d/h/maven/lib/a.jar, the first pass sees lib, maven and h,
     * the second sees maven, h and d, and the third sees h, d and dists, whose parent is wrapper,
     * so h is returned.
     */
    static Optional<Path> findWrapperHome(Path jarFile) {
        Path parentFile = jarFile;
        int i = 0;
        while (i < 5) {
            parentFile = parentFile.getParent();
            Path grandParentFile = parentFile == null ? null : parentFile.getParent();
            Path greatGrandParentFile = grandParentFile == null ? null : grandParentFile.getParent();

            if (greatGrandParentFile == null || greatGrandParentFile.getFileName() == null) {
                break;
            }

            if ("dists".equals(greatGrandParentFile.getFileName().toString())) {
                Path possiblyWrapperParent = greatGrandParentFile.getParent();
                if (possiblyWrapperParent != null && "wrapper".equals(possiblyWrapperParent.getFileName().toString())) {
                    return Optional.of(parentFile);
                }
            }

            i++;
        }
        return Optional.empty();
    }

    private Path enableMarkerPath() {
        return cacheDirectory.resolve(ENABLE_MARKER_FILE);
    }

    Path getJournalDirectory() {
        return cacheDirectory.resolve(FILE_JOURNAL_DIR_NAME);
    }

    /**
     * Takes the text before the first '@' of the runtime name, which on common JVMs is the process
     * id.
     */
    private static String getProcessId() {
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        return runtimeName.split("@")[0];
    }
}
