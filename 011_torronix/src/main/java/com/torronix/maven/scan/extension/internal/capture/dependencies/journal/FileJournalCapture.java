/*
 * Collects path hashes of files the build touches, namely artifacts and metadata resolved through
 * repository events and file URLs of class loaders reported to it, and writes them as a file
 * journal when the build finishes. Collection begins in a plain collector so files resolved before
 * the storage directory is known are kept; when the supplier arrives the journal is opened and
 * those hashes merged in, or collection stops if no enable marker exists. Class loaders are
 * scanned only while a journal is active, each at most once until onComplete clears the record of
 * seen loaders.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.journal;

import com.google.inject.Inject;
import com.torronix.develocity.agent.maven.internal.lifecycle.MavenLifecycleListener;
import com.torronix.maven.common.configuration.StorageDirectoryListener;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.maven.scan.extension.internal.capture.events.ExtensionRegistry;
import com.torronix.maven.scan.extension.internal.capture.extensiondetection.CaptureListener;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.logging.BuildLogger;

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

@BuildScoped
public final class FileJournalCapture implements MavenLifecycleListener, StorageDirectoryListener, CaptureListener {
    private final BuildLogger logger;
    /**
     * Used as an identity set with null values, so loaders are told apart by reference rather than
     * by equals.
     */
    private final Map<ClassLoader, Object> scannedClassLoaders = new IdentityHashMap<>();

    /**
     * A plain collector before the storage directory is known, a FileJournal once journaling is
     * enabled, and null once it is known to be disabled.
     */
    @Nullable
    private FileHashCollector fileCollector = new FileHashCollector();

    @Inject
    public FileJournalCapture(BuildLogger logger) {
        this.logger = logger;
    }

    FileJournalCapture(Optional<FileJournal> journalSupplier, BuildLogger logger) {
        this.logger = logger;
        setJournal(journalSupplier);
    }

    public void register(ExtensionRegistry registry) {
        // Only resolved artifacts and metadata are recorded; every other event type is ignored.
        registry.addListener(RepositoryEvent.class, (event, previous, session) -> {
            if (event.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED
                    || event.getType() == RepositoryEvent.EventType.METADATA_RESOLVED) {
                recordFile(extractFile(event));
            }
        });
    }

    @Override
    public void setStorageDirectorySupplier(Supplier<Path> storageDirectorySupplier) {
        // The supplier is called at once, and the user home is read from the system property on
        // each call.
        setJournal(FileJournal.open(logger, storageDirectorySupplier.get(), Paths.get(System.getProperty("user.home"))));
    }

    private void recordFile(@Nullable File file) {
        if (file == null || fileCollector == null) {
            return;
        }
        fileCollector.addFile(file);
    }

    /**
     * A present journal absorbs the current hashes and replaces the collector; an absent one drops
     * them, and a later present journal then starts with only its own hashes.
     */
    private void setJournal(Optional<FileJournal> journal) {
        if (journal.isPresent()) {
            FileJournal fileJournal = journal.get();
            if (fileCollector != null) {
                fileJournal.merge(fileCollector);
            }
            fileCollector = fileJournal;
        } else {
            fileCollector = null;
        }
    }

    @Override
    public void onBuildFinished(@Nullable MavenExecutionResult mavenExecutionResult) {
        // False for null and for the plain collector, so nothing is written unless a journal was
        // opened.
        if (!(fileCollector instanceof FileJournal)) {
            return;
        }
        try {
            ((FileJournal) fileCollector).writeJournal();
        } catch (IOException | RuntimeException e) {
            logger.debug("Failed to write file journal", e);
        }
    }

    @Override
    public void onClassLoader(ClassLoader classLoader) {
        // Loaders reported before a journal is active are not marked as scanned, so the same
        // loader is scanned if reported again afterwards.
        if (classLoader == null || !(fileCollector instanceof FileJournal) || scannedClassLoaders.containsKey(classLoader)) {
            return;
        }
        scannedClassLoaders.put(classLoader, null);
        forEachClassPathFile(classLoader, fileCollector::addFile);
    }

    @Override
    public void onComplete() {
        scannedClassLoaders.clear();
    }

    @Nullable
    private static File extractFile(RepositoryEvent event) {
        // The event's own file wins, then the artifact's file, then the metadata's file.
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

    private static void forEachClassPathFile(ClassLoader classLoader, Consumer<File> fileConsumer) {
        // Only a URLClassLoader exposes its URLs here; other loaders add nothing.
        if (classLoader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) classLoader).getURLs()) {
                acceptUrlFile(url, fileConsumer);
            }
        }
    }

    private static void acceptUrlFile(@Nullable URL url, Consumer<File> fileConsumer) {
        File file = urlToFile(url);
        if (file != null) {
            fileConsumer.accept(file);
        }
    }

    @SuppressFBWarnings(value = "SECPTI", justification = "We are only inspecting the classloader that is already in use.")
    @Nullable
    private static File urlToFile(@Nullable URL url) {
        if (url == null) {
            return null;
        }
        try {
            // Non-file URLs, such as jar: or http:, are skipped, and a URI that cannot be parsed
            // or mapped to a path gives null.
            if (!"file".equals(url.getProtocol())) {
                return null;
            }
            return Paths.get(url.toURI()).toFile();
        } catch (URISyntaxException | RuntimeException ignored) {
            return null;
        }
    }
}
