/*
 * Tells whether a resolved file was restored from an artifact cache, and from which location,
 * using a restore record read at most once per build. Until setStorageDirectorySupplier has run,
 * findLocation answers empty and logs one debug message. The first query after that looks for the
 * record under the storage directory, then under the default directory in the user home, decodes
 * and parses it, and keeps its entry hashes and edge location. A missing, unreadable or empty
 * record leaves the location null, so every later query answers empty.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.artifactcache;

import com.google.inject.Inject;
import com.torronix.develocity.artifactcache.hashing.PathHasher;
import com.torronix.develocity.artifactcache.json.ObjectMappers;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecord;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordCipher;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordFile;
import com.torronix.maven.common.configuration.StorageDirectoryListener;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongSets;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Supplier;

@BuildScoped
public final class RestoreRecordReader implements StorageDirectoryListener {

    /**
     * Turns an artifact cache directory into the path of the record file that findRecordFile then
     * checks for.
     */
    private static final RestoreRecordFile realPathResolver = RestoreRecordFile.defaultInstance();

    private static final String ARTIFACT_CACHE_DIR = "artifact-cache";

    /**
     * Relative to the user home, giving <home>/.m2/.develocity/artifact-cache.
     */
    private static final Path DEFAULT_ARTIFACT_CACHE_DIR = Paths.get(".m2", ".develocity", ARTIFACT_CACHE_DIR);

    private final FeedbackReporter feedbackReporter;
    private final Path userHome;

    /**
     * Read once into a local in loadRestoreRecord so the null check and the later get() use the
     * same supplier.
     */
    @Nullable
    private volatile Supplier<Path> storageDirectorySupplier;

    /**
     * Set only once a supplier exists, so calls made before the storage directory is known do not
     * use up the single lookup.
     */
    private boolean lookupAttempted;
    private boolean unknownDirectoryWarned;

    @Nullable
    private ArtifactCacheLocation location;
    /**
     * Stays empty unless a record with at least one entry is parsed.
     */
    private LongSet artifactHashes = LongSets.EMPTY_SET;

    @Inject
    public RestoreRecordReader(FeedbackReporter feedbackReporter) {
        this(feedbackReporter, Paths.get(System.getProperty("user.home")));
    }

    RestoreRecordReader(FeedbackReporter feedbackReporter, Path userHome) {
        this.feedbackReporter = feedbackReporter;
        this.userHome = userHome;
    }

    @Override
    public void setStorageDirectorySupplier(Supplier<Path> storageDirectorySupplier) {
        this.storageDirectorySupplier = storageDirectorySupplier;
    }

    public Optional<ArtifactCacheLocation> findLocation(Path file) {
        loadRestoreRecord();
        if (location == null) {
            return Optional.empty();
        }
        // The path is made absolute first, so a relative and an absolute form of the same file
        // hash alike.
        return artifactHashes.contains(PathHasher.hash(file.toAbsolutePath()))
                ? Optional.of(location)
                : Optional.empty();
    }

    private void loadRestoreRecord() {
        Supplier<Path> storageDirectorySupplier = this.storageDirectorySupplier;
        if (lookupAttempted) {
            return;
        }
        if (storageDirectorySupplier == null) {
            if (!unknownDirectoryWarned) {
                unknownDirectoryWarned = true;
                feedbackReporter.debug("Resolving artifacts before the Develocity storage directory is known, so the Artifact Cache restore record cannot be read for them yet");
            }
            return;
        }
        // The record is looked up at most once, whatever the outcome.
        lookupAttempted = true;
        Optional<Path> recordFile;
        try {
            Path storageDirectory = storageDirectorySupplier.get();
            recordFile = findRecordFile(storageDirectory, userHome);
            if (!recordFile.isPresent()) {
                feedbackReporter.debug("No Artifact Cache restore record under " + storageDirectory + " or " + userHome.resolve(DEFAULT_ARTIFACT_CACHE_DIR));
                return;
            }
        } catch (Exception e) {
            // Failures from the supplier or the file checks are only logged; lookupAttempted is
            // already set, so the lookup is not retried.
            feedbackReporter.debug("Could not look for an Artifact Cache restore record: " + describeFailure(e));
            return;
        }
        readRestoreRecord(recordFile.get());
    }

    private void readRestoreRecord(Path recordFile) {
        try {
            RestoreRecord record = ObjectMappers.getMapper().readValue(RestoreRecordCipher.decodeFile(recordFile), RestoreRecord.class);
            // With no entries, location stays null and findLocation answers empty for every file.
            if (record.getEntries().isEmpty()) {
                feedbackReporter.debug("The Artifact Cache restore record at " + recordFile + " lists no artifact");
                return;
            }
            // Hashes are assigned before location and findLocation tests location first, so a
            // non-null location comes with its entries in place.
            artifactHashes = new LongOpenHashSet(record.getEntries());
            location = new ArtifactCacheLocation(record.getEdge().getLocationName(), record.getEdge().getUrl());
            feedbackReporter.debug("Read the Artifact Cache restore record at " + recordFile + " listing " + artifactHashes.size() + " artifacts");
        } catch (Exception e) {
            // Logged as a warning rather than at debug, because a record that exists but cannot be
            // read changes how these dependencies are reported.
            feedbackReporter.warn("Failed to read the Artifact Cache restore record at " + recordFile + ", so its dependencies are reported as resolved from the local repository: " + describeFailure(e));
        }
    }

    /**
     * Follows the cause chain: an exception with message "a" caused by one with message "b" gives
     * "a caused by: b". An exception without a message yields only its simple class name, and its
     * causes are not described.
     */
    private static String describeFailure(Throwable ex) {
        if (ex.getMessage() == null) {
            return ex.getClass().getSimpleName();
        } else {
            return ex.getCause() == null ? ex.getMessage() : (ex.getMessage() + " caused by: " + describeFailure(ex.getCause()));
        }
    }

    private static Optional<Path> findRecordFile(Path storageDirectory, Path userHome) {
        // The storage directory first, then the default location under the user home.
        Path recordFile = realPathResolver.resolve(storageDirectory.resolve(ARTIFACT_CACHE_DIR));
        if (Files.isRegularFile(recordFile)) {
            return Optional.of(recordFile);
        }
        recordFile = realPathResolver.resolve(userHome.resolve(DEFAULT_ARTIFACT_CACHE_DIR));
        if (Files.isRegularFile(recordFile)) {
            return Optional.of(recordFile);
        }
        return Optional.empty();
    }

}
