/*
 * Holds the path strings for file-reference root types. Construction fails for a null map or for a
 * map that contains the ABSOLUTE key.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.fileref.MvnFileRefRootType_1;

import java.util.Map;

@MavenVersion @MavenExtensionVersion
public class MvnFileRefRoots_1_0 implements EventData {

    /**
     * The roots, excluding `ABSOLUTE`.
     */
    public final Map<MvnFileRefRootType_1, String> rootPaths;

    @JsonCreator
    public MvnFileRefRoots_1_0(Map<MvnFileRefRootType_1, String> rootPaths) {
        // The null check must come first, because the containsKey call on the next line would fail
        // on a null map.
        this.rootPaths = Preconditions.checkNotNull(rootPaths);
        // The key set is passed as a method reference, not evaluated here. An empty map passes
        // both checks.
        Preconditions.checkState(!rootPaths.containsKey(MvnFileRefRootType_1.ABSOLUTE), rootPaths::keySet);
    }

    @Override
    public String toString() {
        return "MvnFileRefRoots_1_0{" +
            "rootPaths=" + rootPaths +
            '}';
    }
}
