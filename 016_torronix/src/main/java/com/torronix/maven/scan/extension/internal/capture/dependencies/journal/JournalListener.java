/*
 * Connects the artifact journal to the build lifecycle. initialize opens the journal from the
 * storage directory and the user home; repository events added by register, and class loaders
 * passed to recordClassLoader, feed it file paths; onExecutionFinished writes it. Until initialize
 * finds a marker file, journal is empty and every hook does nothing, so files reported before that
 * call are dropped.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.journal;

import com.google.inject.Inject;
import com.torronix.develocity.agent.maven.internal.lifecycle.ExecutionListener;
import com.torronix.maven.common.configuration.StorageDirectoryAware;
import com.torronix.maven.common.injection.Component;
import com.torronix.maven.scan.extension.internal.capture.classloader.ClassLoaderListener;
import com.torronix.maven.scan.extension.internal.capture.events.EventRegistry;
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

@Component
public final class JournalListener implements ExecutionListener, StorageDirectoryAware, ClassLoaderListener {

    private final Logger logger;
    private final Map<ClassLoader, Object> visitedClassLoaders = new IdentityHashMap<>();
    /**
     * Empty until initialize finds an enable marker.
     */
    private Optional<ArtifactJournal> journal = Optional.empty();

    @Inject
    public JournalListener(Logger logger) {
        this.logger = logger;
    }

    /**
     * Lets a caller supply the journal directly instead of having initialize look for it.
     */
    JournalListener(Optional<ArtifactJournal> journal, Logger logger) {
        this.journal = journal;
        this.logger = logger;
    }

    public void register(EventRegistry eventRegistry) {
        eventRegistry.addListener(RepositoryEvent.class, (event, projectHierarchy, context) -> {
            // Only resolved artifacts and metadata are journaled; getEventFile may return null,
            // which addDependencyFile ignores.
            if (event.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED || event.getType() == RepositoryEvent.EventType.METADATA_RESOLVED) {
                journal.ifPresent(j -> j.addDependencyFile(getEventFile(event)));
            }
        });
    }

    @Override
    public void initialize(Supplier<Path> storageDirectory) {
        // Replaces any earlier journal, so hashes collected by a previous instance are discarded.
        journal = ArtifactJournal.open(
            logger,
            storageDirectory.get(),
            Paths.get(System.getProperty("user.home"))
        );
    }

    @Override
    public void onExecutionFinished(@Nullable MavenExecutionResult ignored) {
        // Write failures are logged at debug level and not rethrown, so finishing the build does
        // not depend on the journal.
        journal.ifPresent(j -> {
            try {
                j.writeJournal();
            } catch (IOException | RuntimeException ex) {
                logger.debug("Failed to write file journal", ex);
            }
        });
    }

    @Override
    public void recordClassLoader(ClassLoader classLoader) {
        // Each loader instance is read once until reset; the IdentityHashMap serves as an identity
        // set, and its values are unused.
        if (classLoader == null || !journal.isPresent() || visitedClassLoaders.containsKey(classLoader)) {
            return;
        }

        visitedClassLoaders.put(classLoader, null);
        forEachClassLoaderFile(classLoader, journal.get()::addDependencyFile);
    }

    @Override
    public void reset() {
        // Only the visited-loader set is cleared; hashes already added to the journal remain.
        visitedClassLoaders.clear();
    }

    @Nullable
    private static File getEventFile(RepositoryEvent event) {
        File eventFile = event.getFile();
        if (eventFile != null) {
            return eventFile;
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

    /**
     * Only URLClassLoader URLs are read; other loader types contribute nothing, and parent loaders
     * are not visited.
     */
    private static void forEachClassLoaderFile(ClassLoader classLoader, Consumer<File> consumer) {
        if (classLoader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) classLoader).getURLs()) {
                forEachUrlFile(url, consumer);
            }
        }
    }

    private static void forEachUrlFile(@Nullable URL url, Consumer<File> consumer) {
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
            if (!"file".equals(url.getProtocol())) {
                return null;
            }

            return Paths.get(url.toURI()).toFile();
        } catch (URISyntaxException | RuntimeException ignored) {
            return null;
        }
    }
}
