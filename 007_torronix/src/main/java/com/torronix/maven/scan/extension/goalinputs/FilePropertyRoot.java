/*
 * Identity key for one root of a file property: the root's file reference, a root hash when the
 * root is a single file, and the child entries recorded beneath a directory root.
 * FilePropertyVisitor builds these, and GoalInputsFingerprinting turns them into root ids,
 * emitting one event per new root.
 */
package com.torronix.maven.scan.extension.goalinputs;

import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;
import com.torronix.scan.eventmodel.goal.MvnGoalInputsFilePropertyRootChild_1_0;
import com.torronix.scan.plugin.internal.ids.IdentifiableKey;
import com.torronix.scan.plugin.internal.ids.KeyBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

final class FilePropertyRoot implements IdentifiableKey {

    final MvnFileRef_1_0 root;
    /**
     * Set only when a file is visited before any directory is opened for this root, otherwise
     * null.
     */
    final byte[] rootHash;
    /**
     * Null when capture is off or no directory was entered. Each entry refers to its parent by
     * index into this same list.
     */
    final List<MvnGoalInputsFilePropertyRootChild_1_0> children;

    FilePropertyRoot(MvnFileRef_1_0 root, byte[] rootHash, List<MvnGoalInputsFilePropertyRootChild_1_0> children) {
        this.root = root;
        this.rootHash = rootHash;
        this.children = children;
    }

    @Override
    public void appendTo(KeyBuilder spec) {
        spec.put(root.root);
        spec.put(root.path);
        spec.put(rootHash);
        // A null list adds nothing, while an empty list adds a zero count, so the two give
        // different specs.
        if (children != null) {
            spec.put(children.size());
            for (MvnGoalInputsFilePropertyRootChild_1_0 child : children) {
                spec.put(child.name);
                spec.put(child.parent);
            }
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

        FilePropertyRoot that = (FilePropertyRoot) o;

        if (!root.equals(that.root)) {
            return false;
        }
        if (!Arrays.equals(rootHash, that.rootHash)) {
            return false;
        }
        return Objects.equals(children, that.children);
    }

    @Override
    public int hashCode() {
        int result = root.hashCode();
        result = 31 * result + Arrays.hashCode(rootHash);
        result = 31 * result + (children != null ? children.hashCode() : 0);
        return result;
    }
}
