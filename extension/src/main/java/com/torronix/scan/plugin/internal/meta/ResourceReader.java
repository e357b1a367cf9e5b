package com.torronix.scan.plugin.internal.meta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a small text resource bundled with the extension.
 */
final class ResourceReader {

    /**
     * The whole resource as UTF-8, without surrounding whitespace. A missing resource throws,
     * naming it by its description.
     */
    static String read(ClassLoader classLoader, String resourceName, String description) {
        try (InputStream in = classLoader.getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new IllegalStateException(description + " not found: " + resourceName);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + description + ": " + resourceName, e);
        }
    }

    private ResourceReader() {}
}
