/*
 * Identity key for one captured file property, combining the property's hash, normalization, root
 * ids and roots. GoalInputsFingerprinting looks it up in an IdStore, so a key already seen reuses
 * its id and emits no new file-property event.
 */
package com.torronix.maven.scan.extension.goalinputs;

import com.torronix.scan.plugin.internal.ids.IdentifiableKey;
import com.torronix.scan.plugin.internal.ids.KeyBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

final class FilePropertyKey implements IdentifiableKey {

    private final byte[] hash;
    private final String normalization;
    private final List<Long> rootIds;
    private final List<FilePropertyRoot> roots;

    FilePropertyKey(byte[] hash, String normalization, List<Long> rootIds, List<FilePropertyRoot> roots) {
        this.hash = hash;
        this.normalization = normalization;
        this.rootIds = rootIds;
        this.roots = roots;
    }

    /**
     * The key spec carries only the normalization, the root count and each root's root and path.
     * The hash and the root ids take part only in equals and hashCode.
     */
    @Override
    public void appendTo(KeyBuilder spec) {
        spec.put(normalization);
        spec.put(roots.size());
        for (FilePropertyRoot root : roots) {
            spec.put(root.root.root);
            spec.put(root.root.path);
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

        FilePropertyKey that = (FilePropertyKey) o;

        // Arrays.equals compares content, because array equals would compare references.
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
        // Combines the same four fields that equals compares, chained with the multiplier 31, so
        // equal keys hash alike.
        int result = Arrays.hashCode(hash);
        result = 31 * result + (normalization != null ? normalization.hashCode() : 0);
        result = 31 * result + roots.hashCode();
        result = 31 * result + rootIds.hashCode();
        return result;
    }
}
