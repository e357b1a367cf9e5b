/*
 * Holds a set of 64-bit fingerprints of absolute file paths, so duplicates collapse and two
 * FileHashSets combine by set union.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.journal;

import com.torronix.maven.extension.internal.dep.com.google.common.hash.Hashing;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongSet;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Set of file fingerprints, keyed by an absolute-path hash (FarmHash Fingerprint64).
 */
class FileHashSet {

    /**
     * Package-visible so FileJournal can add to, iterate and count the fingerprints directly.
     */
    final LongSet fingerprints = new LongOpenHashSet();

    void addFile(@Nullable File file) {
        if (file == null) {
            return;
        }
        // A relative File is first made absolute, so the same file reached by a relative or
        // absolute path hashes alike.
        fingerprints.add(pathHash(file.getAbsolutePath()));
    }

    void merge(FileHashSet other) {
        fingerprints.addAll(other.fingerprints);
    }

    static long pathHash(String absolutePath) {
        // path separators differ between windows and unix paths
        return Hashing.farmHashFingerprint64()
            .hashString(absolutePath.replace('\\', '/'), StandardCharsets.UTF_8)
            .asLong();
    }

}
