package com.torronix.scan.eventmodel.fileref;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Preconditions;

@MavenExtensionVersion
public class MvnFileRef_1_0 {
    public final MvnFileRefRootType_1 root;
    public final String path;

    @JsonCreator
    public MvnFileRef_1_0(MvnFileRefRootType_1 root, String path) {
        this.root = Preconditions.checkNotNull(root);
        this.path = Preconditions.checkNotNull(path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnFileRef_1_0 that = (MvnFileRef_1_0) o;

        if (root != that.root) return false;
        return path.equals(that.path);
    }

    @Override
    public int hashCode() {
        int result = root.hashCode();
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MvnFileRef_1_0{" +
            "root=" + root +
            ", path=" + path +
            '}';
    }
}
