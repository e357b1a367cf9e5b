/*
 * Represents one root of a file property as a hashable value compared by content. A root is a file
 * reference, the root's own hash and a flat list of children that name their parent by index.
 * GoalInputsFingerprinting uses it to give equal roots one id and to record their definition
 * event.
 */
package com.torronix.maven.scan.extension.goalinputs.fingerprint;

import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;
import com.torronix.scan.eventmodel.goal.MvnGoalInputsFilePropertyRootChild_1_0;
import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

final class FilePropertyRoot implements Hashable {
    final MvnFileRef_1_0 fileRef;
    final byte[] rootHash;
    final List<MvnGoalInputsFilePropertyRootChild_1_0> children;

    FilePropertyRoot(MvnFileRef_1_0 fileRef, byte[] rootHash, List<MvnGoalInputsFilePropertyRootChild_1_0> children) {
        this.fileRef = fileRef;
        this.rootHash = rootHash;
        this.children = children;
    }

    /**
     * Writes the location and the root hash. When a child list exists, it then writes the list
     * size and each child's name and parent index; child hashes are not written. A null list
     * writes nothing and an empty list writes a count of zero.
     */
    @Override
    public void hashInto(HashSink spec) {
        spec.putEnum(fileRef.root);
        spec.putString(fileRef.path);
        spec.putBytes(rootHash);
        if (children != null) {
            spec.putInt(children.size());
            for (MvnGoalInputsFilePropertyRootChild_1_0 child : children) {
                spec.putString(child.name);
                spec.putInteger(child.parent);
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
        // fileRef must be non-null, both here and in hashCode.
        if (!fileRef.equals(that.fileRef)) {
            return false;
        }
        if (!Arrays.equals(rootHash, that.rootHash)) {
            return false;
        }
        return Objects.equals(children, that.children);
    }

    @Override
    public int hashCode() {
        int result = fileRef.hashCode();
        result = 31 * result + Arrays.hashCode(rootHash);
        result = 31 * result + (children != null ? children.hashCode() : 0);
        return result;
    }
}
