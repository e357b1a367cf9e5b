package org.gradle.internal.hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;

/**
 * MD5 of the raw stream content, so a file hashes the same as its bytes.
 */
public class DefaultStreamHasher implements StreamHasher {

    @Override
    public HashCode hash(InputStream input) {
        try {
            return hashCopy(input, null);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to hash stream", e);
        }
    }

    @Override
    public HashCode hashCopy(InputStream input, OutputStream output) throws IOException {
        MessageDigest digest = Hashing.newDigest();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) >= 0) {
            digest.update(buffer, 0, n);
            if (output != null) {
                output.write(buffer, 0, n);
            }
        }
        return HashCode.fromBytes(digest.digest());
    }
}
