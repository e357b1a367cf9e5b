package org.gradle.internal.hash;

import java.io.File;

/**
 * Hashes file content. The second form lets an implementation reuse a hash for unchanged length
 * and modification time.
 */
public interface FileHasher {
    HashCode hash(File file);

    HashCode hash(File file, long length, long lastModified);
}
