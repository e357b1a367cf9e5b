package com.torronix.scan.eventmodel.goal;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;

import java.util.Arrays;
import java.util.Objects;

@MavenExtensionVersion
public class MvnGoalInputsFilePropertyRootChild_1_0 {
    public final String name;
    /**
     * Null for a directory.
     */
    @Nullable
    public final byte[] hash;
    /**
     * Index of the parent directory among the children of the root, null for a child of the root itself.
     */
    @Nullable
    public final Integer parent;

    @JsonCreator
    public MvnGoalInputsFilePropertyRootChild_1_0(String name, @Nullable byte[] hash, @Nullable Integer parent) {
        this.name = Preconditions.checkNotNull(name);
        this.hash = hash;
        this.parent = parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnGoalInputsFilePropertyRootChild_1_0 that = (MvnGoalInputsFilePropertyRootChild_1_0) o;

        if (!Objects.equals(parent, that.parent)) return false;
        if (!name.equals(that.name)) return false;
        return Arrays.equals(hash, that.hash);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + Arrays.hashCode(hash);
        result = 31 * result + Objects.hashCode(parent);
        return result;
    }

    @Override
    public String toString() {
        return "MvnGoalInputsFilePropertyRootChild_1_0{" +
            "name=" + name +
            ", hash=" + Arrays.toString(hash) +
            ", parent=" + parent +
            '}';
    }
}
