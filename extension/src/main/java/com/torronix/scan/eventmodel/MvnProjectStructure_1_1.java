/*
 * Extends MvnProjectStructure_1_0 with a top-level project name kept next to the inherited project
 * list. Jackson builds it through its own annotated constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.project.MvnProject_1_0;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnProjectStructure_1_1 extends MvnProjectStructure_1_0 {
    public final String topLevelProjectName;

    @JsonCreator
    public MvnProjectStructure_1_1(String topLevelProjectName, List<? extends MvnProject_1_0> projects) {
        // super(projects) runs first, so the list and its elements are checked before
        // topLevelProjectName is checked and stored.
        super(projects);
        this.topLevelProjectName = Preconditions.checkNotNull(topLevelProjectName);
    }

    @Override
    public String toString() {
        return "MvnProjectStructure_1_1{" +
            "topLevelProjectName='" + topLevelProjectName + '\'' +
            ", projects=" + projects +
            '}';
    }
}
