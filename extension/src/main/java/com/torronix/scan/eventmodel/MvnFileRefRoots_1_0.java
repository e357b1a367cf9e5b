/*
 * Event payload mapping each file-reference root type to its path string, with the map stored as
 * given after a not-null check.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.fileref.MvnFileRefRootType_1;

import java.util.Map;

@MavenVersion
@MavenExtensionVersion
public class MvnFileRefRoots_1_0 implements EventData {

    public final Map<MvnFileRefRootType_1, String> rootPaths;

    @JsonCreator
    public MvnFileRefRoots_1_0(Map<MvnFileRefRootType_1, String> rootPaths) {
        this.rootPaths = Preconditions.checkNotNull(rootPaths);
        // Runs only when assertions are enabled, and after the map has been stored: ABSOLUTE must
        // never appear as a key.
        assert !rootPaths.keySet().contains(MvnFileRefRootType_1.ABSOLUTE);
    }

}
