package org.gradle.internal.hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hashes the bytes of a stream.
 */
public interface StreamHasher {
    HashCode hash(InputStream input);

    /**
     * Copies the input to the output and hashes what was copied.
     */
    HashCode hashCopy(InputStream input, OutputStream output) throws IOException;
}
