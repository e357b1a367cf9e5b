/*
 * Supplies, as an injectable singleton, the directory where Gradle Enterprise data is stored, and
 * creates that directory during Plexus initialization.
 */
package com.torronix.maven.common.configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.inject.Provider;
import javax.inject.Singleton;

import org.codehaus.plexus.personality.plexus.lifecycle.phase.Initializable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.InitializationException;

@Singleton
public class StorageDirectoryProvider implements Provider<File>, Initializable {

    private final File storageDirectory;

    public StorageDirectoryProvider() {
        String defaultLocation = System.getProperty("user.home") + "/.m2/.gradle-enterprise";
        // The gradle.enterprise.storage.directory system property overrides the default
        // .m2/.gradle-enterprise location under user.home. The path is fixed once, when the
        // singleton is constructed.
        storageDirectory = new File(System.getProperty("gradle.enterprise.storage.directory", defaultLocation));
    }

    public File getStorageDirectory() {
        return storageDirectory;
    }

    @Override
    public void initialize() throws InitializationException {
        try {
            // createDirectories succeeds if the directory already exists and creates any missing
            // parents. A failure aborts component initialization.
            Files.createDirectories(storageDirectory.toPath());
        } catch (IOException e) {
            throw new InitializationException("Failure creating Gradle Enterprise storage directory", e);
        }
    }

    @Override
    public File get() {
        return getStorageDirectory();
    }

}
