/*
 * Loads access keys once, at construction, from the access-key environment variable and the
 * keys.properties file in the storage directory. It keeps either the resulting registry or a
 * prepared failure. A load failure is not thrown from the constructor; it is held and thrown when
 * Maven calls afterProjectsRead, which fails the build at that point. getAccessKeyRegistry()
 * throws IllegalStateException when loading failed, so isAccessKeyRegistryMissing() is the check
 * to make first.
 */
package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.scan.plugin.internal.accesskey.AccessKeyLoader;
import com.torronix.scan.plugin.internal.accesskey.AccessKeyRegistry;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;

@Singleton
public final class ScanLifecycleParticipant extends AbstractMavenLifecycleParticipant {

    private final AccessKeyRegistry accessKeyRegistry;

    /**
     * Non-null exactly when accessKeyRegistry is null, since each constructor branch sets one
     * field and nulls the other.
     */
    private final MavenExecutionException initializationFailure;

    @Inject
    ScanLifecycleParticipant(StorageDirectoryProvider storageDirectoryProvider) {
        File accessKeysFile = new File(storageDirectoryProvider.getDirectory(), "keys.properties");

        String envVarValue = System.getenv("GRADLE_ENTERPRISE_ACCESS_KEY");

        AccessKeyLoader.LoadResult result = AccessKeyLoader.load(envVarValue, accessKeysFile);
        if (result.isFailure()) {
            accessKeyRegistry = null;
            RuntimeException exception = result.getFailure().toException("GRADLE_ENTERPRISE_ACCESS_KEY", accessKeysFile);
            // Copies the message and cause into Maven's checked exception type so that
            // afterProjectsRead can throw it.
            initializationFailure = new MavenExecutionException(exception.getMessage(), exception.getCause());
        } else {
            initializationFailure = null;
            accessKeyRegistry = result.getRegistry();
        }
    }

    @Override
    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        if (initializationFailure != null) {
            throw initializationFailure;
        }
    }

    public boolean isAccessKeyRegistryMissing() {
        return accessKeyRegistry == null;
    }

    public AccessKeyRegistry getAccessKeyRegistry() {
        if (accessKeyRegistry == null) {
            throw new IllegalStateException("accessKeyRegistry is uninitialized");
        }
        return accessKeyRegistry;
    }

}
