/*
 * Finds the Maven core version on this class's classpath by reading the version key from
 * maven-core's pom.properties resource. getEmbeddedMavenVersion throws IllegalStateException when
 * reading fails or no version is found.
 */
package com.torronix.maven.scan.extension.lifecycle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class MavenVersionReader {

    public static String getEmbeddedMavenVersion() {
        final String version;
        try {
            version = readPomVersion(MavenVersionReader.class);
        } catch (IOException e) {
            throw new IllegalStateException("Could not determine embedded Maven version.");
        }

        if (version != null) {
            return version;
        }

        throw new IllegalStateException("Could not determine embedded Maven version.");
    }

    private static String readPomVersion(Class<?> clazz) throws IOException {
        try (InputStream stream = clazz.getResourceAsStream("/META-INF/maven/org.apache.maven/maven-core/pom.properties")) {
            return readVersionFromStream(stream);
        }
    }

    private static String readVersionFromStream(InputStream stream) throws IOException {
        final Properties properties = new Properties();

        // A missing resource gives a null stream, so no properties load and the version comes back
        // null, which the caller turns into the same exception.
        if (stream != null) {
            properties.load(stream);
        }

        return properties.getProperty("version");
    }

    private MavenVersionReader() {
    }
}
