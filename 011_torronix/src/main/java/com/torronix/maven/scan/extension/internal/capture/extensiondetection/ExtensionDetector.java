/*
 * Resolves a code source key into an extension descriptor. It combines the location, realm and
 * application type from CodeSourceDetector with the coordinates PomPropertiesReader finds in the
 * file. Results are memoized per key in a static WeakHashMap shared by all instances, so a repeat
 * call for an equal key returns the stored descriptor.
 */
package com.torronix.maven.scan.extension.internal.capture.extensiondetection;

import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.extensions.MvnExtensionApplicationType_1;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.logging.BuildLogger;

import java.util.Map;
import java.util.WeakHashMap;

final class ExtensionDetector {
    /**
     * The cache is static and weakly keyed: entries outlive a single detector, but can be dropped
     * once a key is no longer strongly reachable.
     */
    private static final Map<ExtensionCapture.CodeSourceKey, CachedEntry> cache = new WeakHashMap<>();

    private final CodeSourceDetector codeSourceDetector;
    private final PomPropertiesReader versionDetector;

    private ExtensionDetector(CodeSourceDetector codeSourceDetector, PomPropertiesReader extensionVersionDetector) {
        this.codeSourceDetector = codeSourceDetector;
        this.versionDetector = extensionVersionDetector;
    }

    static ExtensionDetector create(FileRefFactory fileRefFactory, BuildLogger logger) {
        return new ExtensionDetector(new CodeSourceDetector(fileRefFactory, logger), new PomPropertiesReader(logger));
    }

    ExtensionDescriptor detect(ExtensionCapture.CodeSourceKey key) {
        // An empty entry is stored first and filled below. If detection throws, the empty entry
        // stays, and the next call for that key retries.
        CachedEntry cachedEntry = cache.computeIfAbsent(key, k -> new CachedEntry());

        if (cachedEntry.descriptor == null) {
            CodeSourceDetector.DetectionResult codeSource = codeSourceDetector.detect(key);
            // The coordinates are null when the result has no file or the file has no
            // pom.properties.
            PomPropertiesReader.PomCoordinates coordinates = versionDetector.read(codeSource);
            cachedEntry.descriptor = new ExtensionDescriptor(
                coordinates != null ? coordinates.groupId : null,
                coordinates != null ? coordinates.artifactId : null,
                coordinates != null ? coordinates.version : null,
                codeSource.fileRef,
                codeSource.applicationType,
                codeSource.realmId,
                codeSource.file != null ? codeSource.file.getName() : null
            );
        }

        return cachedEntry.descriptor;
    }

    private static final class CachedEntry {
        private @Nullable ExtensionDescriptor descriptor;
    }

    /**
     * The flattened detection outcome consumed by ExtensionCapture; only applicationType is always
     * set.
     */
    static final class ExtensionDescriptor {
        final @Nullable String groupId;
        final @Nullable String artifactId;
        final @Nullable String version;
        final @Nullable MvnFileRef_1_0 location;
        final MvnExtensionApplicationType_1 applicationType;
        final @Nullable String realmId;
        final @Nullable String fileName;

        ExtensionDescriptor(
            @Nullable String groupId,
            @Nullable String artifactId,
            @Nullable String version,
            @Nullable MvnFileRef_1_0 location,
            MvnExtensionApplicationType_1 applicationType,
            @Nullable String realmId,
            @Nullable String fileName
        ) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.location = location;
            this.applicationType = applicationType;
            this.realmId = realmId;
            this.fileName = fileName;
        }
    }
}
