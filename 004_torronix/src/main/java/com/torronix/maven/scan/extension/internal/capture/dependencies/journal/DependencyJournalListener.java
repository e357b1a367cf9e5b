/*
 * Records the files behind resolved repository artifacts and metadata, plus the local file entries
 * of URL class loaders, as path fingerprints, and writes them out when the Maven session ends.
 * Until initJournal runs, events land in an in-memory FileHashSet so early resolutions are not
 * lost. initJournal then either swaps in an on-disk FileJournal, merging what was gathered, or
 * sets the journal to null, which turns all later recording into no-ops. Class loader entries are
 * indexed only once a FileJournal is active. onSessionEnd writes only a FileJournal and logs any
 * failure at debug level.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.journal;

import com.google.inject.Inject;
import com.torronix.develocity.agent.maven.execution.listener.SessionEndListener;
import com.torronix.maven.common.configuration.StorageDirectoryAware;
import com.torronix.maven.common.inject.Component;
import com.torronix.maven.scan.extension.internal.capture.classloader.ClassLoaderListener;
import com.torronix.maven.scan.extension.internal.capture.events.CaptureRegistry;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.logging.Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenExecutionResult;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.metadata.Metadata;

/**
 * Captures resolved dependency files and class loader entries into a {@link FileJournal}.
 *
 * <p>Gated by a marker file &mdash; see {@link FileJournal#createIfEnabled}.
 */
@Component
public final class DependencyJournalListener implements SessionEndListener, StorageDirectoryAware, ClassLoaderListener {
    private final Logger logger;

    /**
     * Identity-keyed record of class loaders already indexed; only the keys matter and every value
     * is null, so two loaders that are equal() still count as distinct.
     */
    private final Map<ClassLoader, Object> classLoaderMarkers = new IdentityHashMap<>();

    /**
     * Starts as {@link FileHashSet}; promoted to {@link FileJournal} by {@link #initJournal},
     * or set to null when no journal is enabled.
     */
    @Nullable
    private FileHashSet journal = new FileHashSet();

    @Inject
    public DependencyJournalListener(Logger logger) {
        this.logger = logger;
    }

    /** @param journal Prebuilt journal. */
    DependencyJournalListener(Optional<FileJournal> journal, Logger logger) {
        this.logger = logger;
        // The field initializer has already set an empty FileHashSet, so a present journal merges
        // nothing extra, while an empty Optional leaves the journal null and recording disabled.
        setJournal(journal);
    }

    public void register(CaptureRegistry registry) {
        registry.register(RepositoryEvent.class, (event, interceptor, scope) -> {
            // Only these two event types record a file; every other repository event type is
            // ignored.
            if (event.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED ||
                event.getType() == RepositoryEvent.EventType.METADATA_RESOLVED) {
                recordFile(fileOf(event));
            }
        });
    }

    @Override
    public void initJournal(Supplier<Path> outputDir) {
        // The output directory supplier is evaluated only here, and the user home from the system
        // property serves as the fallback root for the default cache location.
        setJournal(FileJournal.createIfEnabled(logger, outputDir.get(), Paths.get(System.getProperty("user.home"))));
    }

    private void recordFile(@Nullable File file) {
        // A null journal means journaling is disabled, so the file is dropped without error.
        if (file == null || journal == null) {
            return;
        }

        journal.addFile(file);
    }

    private void setJournal(Optional<FileJournal> newJournal) {
        if (newJournal.isPresent()) {
            FileJournal opened = newJournal.get();
            if (journal != null) {
                // Copies fingerprints gathered so far into the opened journal, whether the current
                // one is the startup FileHashSet or an earlier FileJournal.
                opened.merge(journal);
            }
            journal = opened;
        } else {
            // Without a journal the in-memory fingerprints are discarded and recordFile and
            // captureClassLoader return early from then on.
            journal = null;
        }
    }

    @Override
    public void onSessionEnd(@Nullable MavenExecutionResult result) {
        // A plain FileHashSet or null journal writes nothing; catching RuntimeException as well
        // keeps a write failure from escaping session end.
        if (journal instanceof FileJournal) {
            try {
                ((FileJournal) journal).writeJournal();
            } catch (IOException | RuntimeException e) {
                logger.debug("Failed to write file journal", e);
            }
        }
    }

    @Override
    public void captureClassLoader(ClassLoader classLoader) {
        // Only file-backed journals index class loader entries, each class loader once.
        if (classLoader == null || !(journal instanceof FileJournal) || classLoaderMarkers.containsKey(classLoader)) {
            return;
        }
        // Stamp-only: the IdentityHashMap holds a strong ref until reset() runs.
        classLoaderMarkers.put(classLoader, null);
        // The loader is marked before its URLs are read; repeat URLs across loaders collapse in
        // the fingerprint set anyway.
        forEachUrlFile(classLoader, journal::addFile);
    }

    @Override
    public void reset() {
        // After clearing, a loader seen before is indexed again on its next capture, which only
        // re-adds existing fingerprints.
        classLoaderMarkers.clear();
    }

    @Nullable
    private static File fileOf(RepositoryEvent event) {
        // Precedence is the event's own file, then the artifact's file, then the metadata's file;
        // null when none has one.
        File file = event.getFile();
        if (file != null) {
            return file;
        }

        Artifact artifact = event.getArtifact();
        if (artifact != null && artifact.getFile() != null) {
            return artifact.getFile();
        }

        Metadata metadata = event.getMetadata();
        if (metadata != null && metadata.getFile() != null) {
            return metadata.getFile();
        }

        return null;
    }

    private static void forEachUrlFile(ClassLoader classLoader, Consumer<File> consumer) {
        // Loaders that are not URLClassLoader instances contribute no files.
        if (classLoader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) classLoader).getURLs()) {
                notifyFile(url, consumer);
            }
        }
    }

    private static void notifyFile(@Nullable URL url, Consumer<File> consumer) {
        File file = urlToFile(url);
        if (file != null) {
            consumer.accept(file);
        }
    }

    @Nullable
    @SuppressFBWarnings(value = "SECPTI", justification = "We are only inspecting the classloader that is already in use.")
    private static File urlToFile(@Nullable URL url) {
        if (url == null) {
            return null;
        }
        try {
            // Only file: URLs map to a File; jar: or http: URLs yield null, and an unparsable URI
            // or a URI that Paths.get rejects is swallowed as null.
            return "file".equals(url.getProtocol())
                ? Paths.get(url.toURI()).toFile()
                : null;
        } catch (URISyntaxException | RuntimeException ignore) {
            return null;
        }
    }
}
