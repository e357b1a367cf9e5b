/*
 * Event payload describing one root of a file input property: an id, a file reference, an optional
 * root hash and an optional list of child entries. Unlike the other payloads here, it defines
 * value equality, hashing and a readable string, all over the same four fields, so two instances
 * with equal contents compare equal.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;
import com.torronix.scan.eventmodel.goal.MvnGoalInputsFilePropertyRootChild_1_0;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsFilePropertyRoot_1_0 implements EventData {

    public final long id;
    public final MvnFileRef_1_0 file;
    @Nullable
    public final byte[] rootHash;
    @Nullable
    public final List<? extends MvnGoalInputsFilePropertyRootChild_1_0> children;

    @JsonCreator
    public MvnGoalInputsFilePropertyRoot_1_0(long id, MvnFileRef_1_0 file, @Nullable byte[] rootHash, @Nullable List<? extends MvnGoalInputsFilePropertyRootChild_1_0> children) {
        this.id = id;
        this.file = Preconditions.checkNotNull(file);
        this.rootHash = rootHash;
        this.children = children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base-class instance.
        if (o == null || getClass() != o.getClass()) return false;

        MvnGoalInputsFilePropertyRoot_1_0 that = (MvnGoalInputsFilePropertyRoot_1_0) o;

        if (id != that.id) return false;
        if (!file.equals(that.file)) return false;
        // Arrays.equals compares the hash bytes by content and treats two null arrays as equal,
        // where plain equals would compare references.
        if (!Arrays.equals(rootHash, that.rootHash)) return false;
        // Objects.equals handles a null children list on either side.
        return Objects.equals(children, that.children);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, the same result as
        // Long.hashCode; for example, id 1L<<32 gives 1.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + file.hashCode();
        // Arrays.hashCode hashes by content and gives 0 for null, consistent with the
        // Arrays.equals check.
        result = 31 * result + Arrays.hashCode(rootHash);
        result = 31 * result + (children != null ? children.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the hash bytes rather than the array's identity.
        return "MvnGoalInputsFilePropertyRoot_1_0{" +
               "id=" + id +
               ", file=" + file +
               ", rootHash=" + Arrays.toString(rootHash) +
               ", children=" + children +
               '}';
    }
}
