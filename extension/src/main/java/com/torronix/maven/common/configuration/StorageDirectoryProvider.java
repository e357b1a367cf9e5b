/*
 * Supplies the extension's storage directory as an injectable singleton File. The location is
 * fixed at construction from the gradle.enterprise.storage.directory system property, defaulting
 * to .m2/.gradle-enterprise under user.home. The Plexus initialize phase then creates it along
 * with any missing parents.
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

    private final File directory;

    public StorageDirectoryProvider() {
        String defaultLocation = System.getProperty("user.home") + "/.m2/.gradle-enterprise";
        this.directory = new File(System.getProperty("gradle.enterprise.storage.directory", defaultLocation));
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public void initialize() throws InitializationException {
        try {
            // createDirectories also succeeds when the directory already exists; an I/O failure
            // aborts component initialization.
            Files.createDirectories(directory.toPath());
        } catch (IOException e) {
            throw new InitializationException("Failure creating Gradle Enterprise storage directory", e);
        }
    }

    @Override
    public File get() {
        return getDirectory();
    }

}
