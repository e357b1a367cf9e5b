package com.torronix.maven.scan.extension.lifecycle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.maven.Maven;

/**
 * Facts about the build tool running the extension.
 */
public final class AgentToolInfo {

    /**
     * The running Maven's version, from the build.properties in Maven's own jar.
     */
    public static String getVersion() {
        try (InputStream input = Maven.class.getClassLoader().getResourceAsStream("org/apache/maven/messages/build.properties")) {
            if (input == null) {
                throw new IllegalStateException("Unable to determine Maven version.");
            }
            Properties properties = new Properties();
            properties.load(input);
            String version = properties.getProperty("version");
            if (version == null) {
                throw new IllegalStateException("Unable to determine Maven version.");
            }
            return version;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to determine Maven version.", e);
        }
    }

    private AgentToolInfo() {}
}
