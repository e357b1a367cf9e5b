/*
 * Finds Maven coordinates for an extension file by opening it as a zip and parsing the first
 * pom.properties entry under META-INF that it meets. Each result is cached per File in this
 * instance, including null for files without such an entry or that cannot be read. As a result,
 * each file is opened at most once per reader.
 */
package com.torronix.maven.scan.extension.internal.capture.extensiondetection;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.logging.BuildLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class PomPropertiesReader {
    private static final String POM_PROPERTIES_DIR = "META-INF/";
    private static final String POM_PROPERTIES_SUFFIX = "/pom.properties";
    private static final String GROUP_ID_KEY = "groupId";
    private static final String ARTIFACT_ID_KEY = "artifactId";
    private static final String VERSION_KEY = "version";

    /**
     * read uses containsKey, so null results are cached too. A plain get could not tell a missing
     * entry from a stored null.
     */
    private final Map<File, PomCoordinates> cache = new WeakHashMap<>();
    private final BuildLogger logger;

    PomPropertiesReader(BuildLogger logger) {
        this.logger = logger;
    }

    @Nullable
    PomCoordinates read(CodeSourceDetector.DetectionResult codeSource) {
        // No file means the location was not resolved, so there is nothing to open.
        if (codeSource.file == null) {
            return null;
        }
        if (!cache.containsKey(codeSource.file)) {
            cache.put(codeSource.file, readPomProperties(codeSource.file));
        }

        return cache.get(codeSource.file);
    }

    @Nullable
    private PomCoordinates readPomProperties(File codeSourceFile) {
        // A directory or a non-zip file makes this throw an IOException, which is logged and
        // yields null.
        try (ZipFile zipFile = new ZipFile(codeSourceFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Any depth under META-INF matches, for example META-INF/maven/g/a/pom.properties.
                // When several entries match, the first one in zip order wins.
                if (name.startsWith(POM_PROPERTIES_DIR) && name.endsWith(POM_PROPERTIES_SUFFIX)) {
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        return parse(inputStream);
                    }
                }
            }
        } catch (IOException e) {
            logger.debug("Failed to walk through " + codeSourceFile.getAbsolutePath(), e);
        }
        return null;
    }

    /**
     * Keys that are missing come back as null fields, and read errors propagate as IOException to
     * readPomProperties.
     */
    private static PomCoordinates parse(InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        properties.load(inputStream);
        return new PomCoordinates(
            properties.getProperty(GROUP_ID_KEY),
            properties.getProperty(ARTIFACT_ID_KEY),
            properties.getProperty(VERSION_KEY)
        );
    }


    /**
     * Raw values from pom.properties; any of them may be null when its key is absent.
     */
    static final class PomCoordinates {
        final @Nullable String groupId;
        final @Nullable String artifactId;
        final @Nullable String version;

        PomCoordinates(@Nullable String groupId, @Nullable String artifactId, @Nullable String version) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
        }
    }
}
