/*
 * Extends the path-hash collector so the hashes can be written to a binary journal inside an
 * artifact cache directory. open chooses that directory: the storage directory's artifact-cache
 * folder if it holds the enable marker, otherwise the default one under the user home if that
 * does, otherwise none. writeJournal first adds the Maven wrapper distribution home when one is
 * found, then writes every hash to a new file named from the process id and the current time. Each
 * write goes to a separate newly created file.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.journal;

import com.torronix.enterprise.java.function.Unchecked;
import com.torronix.scan.plugin.internal.logging.BuildLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

class FileJournal extends FileHashCollector {

    private static final String FORMAT_VERSION = "1";

    /**
     * Carries the format version, giving file-journal-1, so a new version string would write into
     * a different directory.
     */
    private static final String JOURNAL_DIR_NAME = "file-journal-" + FORMAT_VERSION;

    private static final String JOURNAL_FILE_PREFIX = "journal-";
    private static final String JOURNAL_FILE_SUFFIX = ".bin";

    private static final String ENABLE_MARKER_FILE = ".enable-file-journal";

    private static final String ARTIFACT_CACHE_DIR = "artifact-cache";

    private static final Path DEFAULT_ARTIFACT_CACHE_DIR = Paths.get(".m2", ".develocity", ARTIFACT_CACHE_DIR);

    private final BuildLogger logger;
    private final Path cacheDirectory;

    FileJournal(BuildLogger logger, Path artifactCacheDirectory) {
        this.logger = logger;
        cacheDirectory = artifactCacheDirectory;
    }

    static Optional<FileJournal> open(BuildLogger logger, Path storageDirectory, Path userHome) {
        Path cacheDirectory = storageDirectory.resolve(ARTIFACT_CACHE_DIR);
        if (Files.isRegularFile(cacheDirectory.resolve(ENABLE_MARKER_FILE))) {
            return Optional.of(new FileJournal(logger, cacheDirectory));
        }
        cacheDirectory = userHome.resolve(DEFAULT_ARTIFACT_CACHE_DIR);
        return Files.isRegularFile(cacheDirectory.resolve(ENABLE_MARKER_FILE))
                ? Optional.of(new FileJournal(logger, cacheDirectory))
                : Optional.empty();
    }

    void writeJournal() throws IOException {
        // The wrapper home is added before the emptiness check, so a build that resolved nothing
        // still writes a journal when that home is found.
        addMavenCliJar();
        if (fileHashes.isEmpty()) {
            logger.debug("No dependency files to journal");
            return;
        }
        writeJournalFile();
    }

    private void writeJournalFile() throws IOException {
        Path directory = journalDirectory();
        Files.createDirectories(directory);
        // The empty file is created first to claim the name; newOutputStream then opens that same
        // file for writing.
        Path file = createUniqueFile(directory);
        try (OutputStream outputStream = Files.newOutputStream(file);
             DataOutputStream dataOutputStream = new DataOutputStream(outputStream)) {
            for (long hash : fileHashes) {
                // Each hash takes eight big-endian bytes with no header or count, so the file
                // length is eight times the entry count, in the set's iteration order.
                dataOutputStream.writeLong(hash);
            }
        }
        logger.debug("Wrote Develocity file journal with " + fileHashes.size() + " entries to " + file);
    }

    /**
     * Tries the current time plus offsets 0 through 20, re-reading the clock each time; createFile
     * fails on an existing name, which moves on to the next offset, and a failure on the last try
     * throws with that IOException as cause.
     */
    private static Path createUniqueFile(Path directory) throws IOException {
        int attempt = 0;
        while (true) {
            Path file = directory.resolve(JOURNAL_FILE_PREFIX + processId() + "-" + (System.currentTimeMillis() + attempt) + JOURNAL_FILE_SUFFIX);
            try {
                Files.createFile(file);
                return file;
            } catch (IOException e) {
                attempt++;
                if (attempt > 20) {
                    throw new IOException("Failed to create unique journal file after " + (attempt - 1) + " attempts", e);
                }
            }
        }
    }

    /**
     * Finds the jar that loaded MavenCli and, if it lies in a wrapper distribution, hashes that
     * distribution home rather than the jar. A missing class, a null code source or a failed URI
     * conversion is ignored and adds no hash.
     */
    private void addMavenCliJar() {
        try {
            Optional.ofNullable(Class.forName("org.apache.maven.cli.MavenCli").getProtectionDomain().getCodeSource().getLocation())
                    .map(url -> Unchecked.call(url::toURI))
                    .map(Paths::get)
                    .filter(Files::exists)
                    .flatMap(jar -> findWrapperHome(jar))
                    .map(Path::toString)
                    .ifPresent(path -> {
                        long hash = hashPath(path);
                        fileHashes.add(hash);
                    });
        } catch (ClassNotFoundException | RuntimeException ignored) {
            // ignore
        }
    }

    static Optional<Path> findWrapperHome(Path mavenCliJar) {
        // Walks up at most five levels to a distribution home like .../wrapper/dists/<archive>/<hash>.
        Path dir = mavenCliJar;
        // For <wrapper>/dists/<dist>-bin/<hash>/<dist>/lib/x.jar, the third step has dir at
        // <hash>, its grandparent named dists and that one's parent named wrapper, so <hash> is
        // returned.
        for (int i = 0; i < 5; i++) {
            dir = dir.getParent();
            if (dir == null) {
                return Optional.empty();
            }
            Path archiveDir = dir.getParent();
            if (archiveDir == null) {
                continue;
            }
            Path distsDir = archiveDir.getParent();
            if (distsDir == null) {
                continue;
            }
            if ("dists".equals(distsDir.getFileName().toString())) {
                Path wrapperDir = distsDir.getParent();
                if (wrapperDir != null && "wrapper".equals(wrapperDir.getFileName().toString())) {
                    return Optional.of(dir);
                }
            }
        }
        return Optional.empty();
    }

    private Path enableMarkerFile() {
        return cacheDirectory.resolve(ENABLE_MARKER_FILE);
    }

    Path journalDirectory() {
        return cacheDirectory.resolve(JOURNAL_DIR_NAME);
    }

    private static String processId() {
        // "pid@hostname"
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Keeps the text before the first @; if the name has none, the whole name is used.
        return name.split("@")[0];
    }

}
