/*
 * Gathers 64-bit hashes of absolute file paths into a set, skipping null files and collapsing
 * duplicates; merge adds another collector's hashes to this one.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.journal;

import com.torronix.maven.extension.internal.dep.com.google.common.hash.Hashing;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongSet;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;

class FileHashCollector {

    /**
     * Package-private so FileJournal can test, extend and write the set directly.
     */
    final LongSet fileHashes = new LongOpenHashSet();

    void addFile(@Nullable File file) {
        if (file == null) {
            return;
        }
        fileHashes.add(hashPath(file.getAbsolutePath()));
    }

    void merge(FileHashCollector other) {
        fileHashes.addAll(other.fileHashes);
    }

    /**
     * Backslashes become forward slashes before the FarmHash fingerprint, so C:\m2\a.jar and
     * C:/m2/a.jar give the same hash.
     */
    static long hashPath(String absolutePath) {
        // Paths are hashed with forward slashes only.
        String normalized = absolutePath.replace('\\', '/');
        return Hashing.farmHashFingerprint64().hashString(normalized, StandardCharsets.UTF_8).asLong();
    }
}
