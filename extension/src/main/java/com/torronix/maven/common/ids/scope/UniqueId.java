package com.torronix.maven.common.ids.scope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id, written to and read from a file as its text form.
 */
public final class UniqueId {

    private final UUID value;

    private UniqueId(UUID value) {
        this.value = value;
    }

    public static UniqueId generate() {
        return new UniqueId(UUID.randomUUID());
    }

    /**
     * Throws IllegalArgumentException when the content is not an id.
     */
    public static UniqueId read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new UniqueId(UUID.fromString(new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim()));
    }

    public void write(OutputStream out) throws IOException {
        out.write(asString().getBytes(StandardCharsets.UTF_8));
    }

    public String asString() {
        return value.toString();
    }

}
