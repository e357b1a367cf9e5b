/*
 * Holds one goal input file property as a key for removing repeats: its fingerprint bytes,
 * normalization strategy, the ids given to its roots and the roots themselves.
 * GoalInputsFingerprinting builds one per property after giving its roots ids, then keeps it in an
 * IdStore so that equal properties can share one id.
 */
package com.torronix.maven.scan.extension.goalinputs.fingerprint;

import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

final class FileProperty implements Hashable {
    private final byte[] hash;
    private final String normalization;
    private final List<Long> rootIds;
    private final List<FilePropertyRoot> roots;

    FileProperty(byte[] hash, String normalization, List<Long> rootIds, List<FilePropertyRoot> roots) {
        this.hash = hash;
        this.normalization = normalization;
        this.rootIds = rootIds;
        this.roots = roots;
    }

    /**
     * Writes the normalization, the root count, and each root's enum and path into the sink. The
     * fingerprint bytes, root hashes and root ids are not written here, but equals does compare
     * them.
     */
    @Override
    public void hashInto(HashSink spec) {
        spec.putString(normalization);
        spec.putInt(roots.size());
        for (FilePropertyRoot root : roots) {
            spec.putEnum(root.fileRef.root);
            spec.putString(root.fileRef.path);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileProperty that = (FileProperty) o;
        // Byte arrays are compared by content because array equals only checks identity.
        if (!Arrays.equals(hash, that.hash)) {
            return false;
        }
        if (!Objects.equals(normalization, that.normalization)) {
            return false;
        }
        if (!roots.equals(that.roots)) {
            return false;
        }
        return rootIds.equals(that.rootIds);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(hash);
        result = 31 * result + (normalization != null ? normalization.hashCode() : 0);
        result = 31 * result + roots.hashCode();
        result = 31 * result + rootIds.hashCode();
        return result;
    }
}
